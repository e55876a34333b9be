/*
 * RecyclerView adapter over a list of VisionToastMessage, one row per message, each inflated from
 * vision_toast_message. The list is kept by reference, so whoever changes it must call the
 * RecyclerView notify methods. Each holder remembers the message it was last bound to, and a tap
 * passes that message to VisionToastController.onClickMessage.
 */
package com.sydabex.vision.activities.fragments.toast;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydabex.vision.R;
import com.sydabex.vision.controllers.VisionToastController;
import com.sydabex.vision.models.toast.VisionToastMessage;

import java.util.ArrayList;

/**
 * The rows of a toast list: the title and text of each visible message. Tapping a row runs its
 * message's action (VisionToastController).
 */
public class ToastAdapter extends RecyclerView.Adapter<ToastAdapter.ToastViewHolder> {

    protected Context mContext;
    private final ArrayList<VisionToastMessage> mMessages;

    public ToastAdapter(Context context, ArrayList<VisionToastMessage> messages) {
        mContext = context;
        mMessages = messages;
    }

    @NonNull
    @Override
    public ToastViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent without attaching it, so the row gets the parent's layout params
        // while RecyclerView does the attaching.
        return new ToastViewHolder(LayoutInflater.from(mContext).inflate(R.layout.vision_toast_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ToastViewHolder holder, int position) {
        holder.bind(mMessages.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    public class ToastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private VisionToastMessage mMessage;

        public ToastViewHolder(View itemView) {
            super(itemView);
            // One listener per holder. It reads mMessage at tap time, so a recycled row acts for
            // the message it shows now.
            itemView.setOnClickListener(this);
        }

        void bind(VisionToastMessage message) {
            // Kept so that onClick and getMessage see the row's current message after recycling.
            mMessage = message;
            ((TextView) itemView.findViewById(R.id.vision_toast_message_title)).setText(message.getTitle());
            ((TextView) itemView.findViewById(R.id.vision_toast_message_text)).setText(message.getMessage());
        }

        public VisionToastMessage getMessage() {
            return mMessage;
        }

        @Override
        public void onClick(View v) {
            // Null only before the first bind.
            if (mMessage != null) {
                VisionToastController.getInstance().onClickMessage(mMessage);
            }
        }
    }
}
