package app.api.constants;

import java.io.InputStream;
import java.util.Properties;

/**
 * Server addresses. base_url, request_token and vimeo_api_url come from api.properties next to
 * this class; a Java system property of the same name overrides each. Paths are relative to
 * getBaseUrl(), which ends with "/".
 */
public class ApiUrls {

    private static Properties settings;

    private static synchronized String setting(String key) {
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        if (settings == null) {
            settings = new Properties();
            try (InputStream in = ApiUrls.class.getResourceAsStream("api.properties")) {
                if (in != null) {
                    settings.load(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settings.getProperty(key, "");
    }

    public static String getBaseUrl() {
        return setting("base_url");
    }

    public static String getRequestToken() {
        return setting("request_token");
    }

    /**
     * Vimeo API root without the closing "/", e.g. getVimeoApiUrl() + "/me/videos".
     */
    public static String getVimeoApiUrl() {
        return setting("vimeo_api_url");
    }

    public static String getAddDoctorPath() {
        return "user/addDoctor";
    }

    public static String getUpdateDoctorPath() {
        return "user/updateDoctor";
    }

    public static String doctorListUrl() {
        return "user/getDoctors";
    }

    public static String getCheckPinCodePath() {
        return "user/checkPinCode";
    }

    public static String getAddDoctorVideoDetailsUrl() {
        return "user/addDoctorVideoDetails";
    }

    public static String logoutUrl() {
        return "user/logOut";
    }
}
