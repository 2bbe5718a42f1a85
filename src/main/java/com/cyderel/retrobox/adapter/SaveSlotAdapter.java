package com.cyderel.retrobox.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.clashOfSuper.heroesMarvelCap.R;
import com.cyderel.retrobox.main.GameEntry;

import java.util.List;

/**
 * The rows of the state slot screen. A tap ends the screen with RESULT_OK and the row's position
 * as the int extra STATE_SELECTED_SLOT (row 0 is the autosave slot).
 */
public class SaveSlotAdapter extends RecyclerView.Adapter<SaveSlotAdapter.SlotHolder> {
    private final Activity activity;
    private final List<GameEntry> slots;

    static class SlotHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView status;
        final TextView date;

        SlotHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.save_slot_thumbnail);
            title = itemView.findViewById(R.id.save_slot_title);
            status = itemView.findViewById(R.id.save_slot_status);
            date = itemView.findViewById(R.id.save_slot_date);
        }
    }

    public SaveSlotAdapter(Activity activity, List<GameEntry> slots) {
        this.activity = activity;
        this.slots = slots;
    }

    @Override
    public SlotHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_save_slot, parent, false);
        return new SlotHolder(view);
    }

    @Override
    public void onBindViewHolder(final SlotHolder holder, int position) {
        GameEntry slot = slots.get(position);
        holder.title.setText(slot.title);
        holder.status.setText(slot.status);
        holder.date.setText(slot.date);
        // The thumbnail path is null when the slot has none.
        holder.thumbnail.setImageBitmap(slot.thumbnailPath != null ? BitmapFactory.decodeFile(slot.thumbnailPath) : null);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(Activity.RESULT_OK,
                        new Intent().putExtra("STATE_SELECTED_SLOT", holder.getAdapterPosition()));
                activity.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return slots.size();
    }
}
