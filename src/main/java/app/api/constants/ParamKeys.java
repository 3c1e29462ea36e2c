package app.api.constants;

/**
 * Request field names, as ApiService's @Field and DoctorData's @SerializedName spell them, and the
 * FFmpeg arguments the frame screens put into their commands (each value is one argument).
 */
public class ParamKeys {

    public String clinicIdKey() {
        return "clinic_id";
    }

    public String getDoctorIdKey() {
        return "doctor_id";
    }

    public String getNameKey() {
        return "name";
    }

    public String getAddressKey() {
        return "address";
    }

    public String getCityKey() {
        return "city";
    }

    public String getHospitalKey() {
        return "hospital";
    }

    public String getMobileKey() {
        return "mobile";
    }

    public String getPinCodeKey() {
        return "pincode";
    }

    public String getSpecialityKey() {
        return "speciality";
    }

    /** Part name of the video file uploaded with the video details. */
    public String getFileKey() {
        return "video";
    }

    // Options 1-4 read the input as an FFmpeg concat list ("file '<path>'" lines, absolute
    // paths), options 5-6 copy its streams unchanged into the output.

    public String getOption1() {
        return "-f";
    }

    public String getOption2() {
        return "concat";
    }

    public String getOption3() {
        return "-safe";
    }

    public String getOption4() {
        return "0";
    }

    public String getOption5() {
        return "-c";
    }

    public String getOption6() {
        return "copy";
    }

    // Options 7-8 loop a still image input (among output options the mp4 muxer ignores them);
    // options 9-24 make an H.264/AAC mp4 that ends with its shortest stream: 25 fps yuv420p
    // video, 44.1 kHz stereo audio, no subtitles.

    public String getOption7() {
        return "-loop";
    }

    public String getOption8() {
        return "1";
    }

    public String getOption9() {
        return "-c:v";
    }

    public String getOption10() {
        return "libx264";
    }

    public String getOption11() {
        return "-shortest";
    }

    public String getOption12() {
        return "-c:a";
    }

    public String getOption13() {
        return "aac";
    }

    public String getOption14() {
        return "-pix_fmt";
    }

    public String getOption15() {
        return "yuv420p";
    }

    public String getOption16() {
        return "-preset";
    }

    public String getOption17() {
        return "ultrafast";
    }

    public String getOption18() {
        return "-r";
    }

    public String getOption19() {
        return "25";
    }

    public String getOption20() {
        return "-ar";
    }

    public String getOption21() {
        return "44100";
    }

    public String getOption22() {
        return "-ac";
    }

    public String getOption23() {
        return "2";
    }

    public String getOption24() {
        return "-sn";
    }
}
