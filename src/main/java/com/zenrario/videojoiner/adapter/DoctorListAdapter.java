/*
 * Shows a list of doctor records as rows, each with the name passed through a string resource
 * format and a badge image shown only when is_whd_video is 1. The adapter owns its list:
 * replaceDoctors copies the given items in, clearDoctors empties it, and both redraw every row. A
 * tap on a row's name area goes to the listener set through setOnItemClickListener, with the row's
 * adapter position and the tapped view.
 */
package com.zenrario.videojoiner.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.digisyn.R;
import com.zenrario.videojoiner.model.DoctorData;

import java.util.ArrayList;

public class DoctorListAdapter extends RecyclerView.Adapter<DoctorListAdapter.DoctorViewHolder> {

    private ArrayList<DoctorData> doctors;

    private Activity activity;
    /**
     * May stay null, and clicks are then ignored.
     */
    private DoctorClickListener listener;

    public DoctorListAdapter(Activity activity) {
        this.doctors = new ArrayList<>();
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return doctors.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clears first and then adds, so the caller's list is copied rather than kept, and later
     * changes to it need another call.
     */
    public void replaceDoctors(ArrayList<DoctorData> doctors) {
        this.doctors.clear();
        this.doctors.addAll(doctors);
        notifyDataSetChanged();
    }

    public void clearDoctors() {
        this.doctors.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull DoctorViewHolder holder, int position) {
        try {
            // Both views carry the bound record as their tag, so the clicked view passed to the
            // listener can give back its DoctorData.
            holder.nameLayout.setTag(doctors.get(position));
            holder.nameText.setTag(doctors.get(position));

            // A doctor sent without a name shows as an empty one, so the row doesn't keep the
            // previous doctor's name and badge.
            String name = doctors.get(position).name == null ? "" : doctors.get(position).name;
            // Example: "Dr. Ann" lowercases to "dr. ann", so the first three characters are cut
            // and the rest is trimmed to "Ann" before formatting.
            if (name.toLowerCase().startsWith("dr.")) {
                name = name.substring(3).trim();
                name = String.format(activity.getString(R.string.str_dr_name), name);
            } else {
                name = String.format(activity.getString(R.string.str_dr_name), name);
            }

            holder.nameText.setText(name);

            if (doctors.get(position).is_whd_video == 1){
                holder.whdImage.setVisibility(View.VISIBLE);
            }else{
                holder.whdImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public DoctorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_doctors_list, parent, false);
        return new DoctorViewHolder(view);
    }

    class DoctorViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout nameLayout;
        private TextView nameText;
        private ImageView whdImage;

        private DoctorViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.txt_doctor_name);
            this.whdImage = itemView.findViewById(R.id.img_whd);
            this.nameLayout = itemView.findViewById(R.id.lay_doctor_name);
            // Field initializers run right after super(itemView), so clickListener is already set
            // here.
            this.nameLayout.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Can be RecyclerView.NO_POSITION (-1) while the row is being removed or rebound,
                // and the value is passed on as is.
                int position = getAdapterPosition();
                if (listener != null) {
                    listener.onDoctorClick(position, v);
                }
            }
        };
    }

    public void setOnItemClickListener(DoctorClickListener listener) {
        this.listener = listener;
    }

    public interface DoctorClickListener {
        void onDoctorClick(int position, View view);
    }
}
