/*
 * Lists downloadable items, each row showing a title, an icon, and either a download button or a
 * check mark or check box chosen by the item's state (0, 1 or 2). Pressing download sets the item
 * to state 1 and runs a DownloadTask on a new thread. The task is given an UpdateHandler bound to
 * that row's position, whose handleMessage passes each result to updateItemState. That method sets
 * state 2 or 0 and redraws. Every write to an item's state or checked flag happens under one
 * static lock, whether from the click listeners or from the handler.
 */
package app.adapter;

import alpha.thunderstorm.free.livewallpaper.R;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.whatsnew.DownloadTask;
import app.whatsnew.ToastHelper;

public class BackgroundListAdapter extends ArrayAdapter<BackgroundListAdapter.Item> {
	/**
	 * Static, so one lock is shared by every adapter instance; notifyDataSetChanged is called
	 * while it is held.
	 */
	private static final Object lock = new Object();

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it is stored
     * as the row view's tag.
     */
    static class ViewHolder {
        TextView label;
        Button button;
        CheckedTextView check;
        CheckBox checkBox;
        ImageView image;
        View root;
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; getView also casts it
     * to reach the layout inflater. selectable decides whether available rows get a check box or a
     * read-only check mark.
     */
    public BackgroundListAdapter(Context context, int resource, Item[] objects, boolean selectable) {
        super(context, resource, objects);
        this.selectable = selectable;
        activity = (Activity) context;
    }

    /**
     * Update the item state for a message from the download task.
     * States: 0 = not downloaded, 1 = downloading, 2 = available.
     */
    public void updateItemState(Message msg, final int position) {
        // Code 0 means the download finished. Codes 2 to 9 show a five-second toast; they and code 1
        // return the row to state 0 so the button is offered again. Unknown codes are ignored.
        Item item = getItem(position);
        // The row comes from the position captured in the handler, not from the message; every
        // handled case except success sends the row back to state 0, and unmatched codes leave it
        // in state 1.
        switch (msg.what) {
            case DownloadTask.SUCCESS:
                synchronized (lock) {
                    item.state = 2;
                    notifyDataSetChanged();
                }
                break;
            // Resets the row to state 0 with no toast, unlike the named failure cases below.
            case 1:
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
            case DownloadTask.MALFORMED_URL:
 				ToastHelper.show(Toast.makeText(getContext(),
 					R.string.source_unavailable_malformed_url,
					Toast.LENGTH_LONG), 5000L);
               synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
            case DownloadTask.IO_ERROR:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.source_unavailable_io_error, Toast.LENGTH_LONG),
					5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
            case DownloadTask.FILE_NOT_FOUND:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.source_unavailable_file_not_found,
					Toast.LENGTH_LONG), 5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
            case DownloadTask.NO_NETWORK:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.internet_required_connect_and_try_again, Toast.LENGTH_LONG),
					5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;   
            case DownloadTask.NO_CONNECTION:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.internet_required_connect_and_try_again, Toast.LENGTH_LONG),
					5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;   
            case DownloadTask.NO_SPACE:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.no_space_error, Toast.LENGTH_LONG), 5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
            case DownloadTask.NO_DATA:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.no_data_error, Toast.LENGTH_LONG), 5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
           case DownloadTask.OUT_OF_MEMORY:
				ToastHelper.show(Toast.makeText(getContext(),
					R.string.out_of_memory_error, Toast.LENGTH_LONG),
					5000L);
                synchronized (lock) {
                    item.state = 0;
                    notifyDataSetChanged();
                }
                break;
           default:
            	break;
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread; it is built
     * in getView on the UI thread, so handleMessage and the redraw it triggers run there even
     * though DownloadTask runs on its own thread.
     */
    public static class UpdateHandler extends Handler {
        private BackgroundListAdapter adapter;
        /**
         * Fixed when the row was bound, so the result lands on whichever item sits at this index
         * when the message arrives.
         */
        private int position;

        public UpdateHandler(BackgroundListAdapter adapter, final int position) {
            super();
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            adapter.updateItemState(msg, position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = getItem(position);
 		ViewHolder viewHolder;
        // A row view is inflated only when none is offered for reuse; otherwise its holder is read
        // back from the tag set below.
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(
                R.layout.bg_preference, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.check = convertView
                .findViewById(R.id.bg_check);
            viewHolder.checkBox = convertView
                .findViewById(R.id.bg_checkbox);
            viewHolder.button = convertView
                .findViewById(R.id.bg_button);
            viewHolder.image = convertView
                .findViewById(R.id.image);
            viewHolder.label = convertView
                .findViewById(R.id.bg_text);
            viewHolder.root = convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Stays null when not selectable, which also clears a listener left on a recycled row.
        OnClickListener rowListener = null;
        if (this.selectable) {
            rowListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the row root, so the lookup finds that row's own box. callOnClick then
                    // runs checkboxListener, so the item changes too. For example, a box that was
                    // unchecked becomes checked, and item.checked flips from false to true.
                    final CheckBox checkBox = v
                        .findViewById(R.id.bg_checkbox);
                    checkBox.setChecked(!checkBox.isChecked());
                    checkBox.callOnClick();
                }
            };
        }
        // setOnClickListener also makes the view clickable, so each state case below sets
        // clickability again afterwards.
        viewHolder.root.setOnClickListener(rowListener);
        // A state outside 0 to 2 matches no case and leaves the recycled row's previous layout in
        // place.
        switch (item.state) {
            case 0:
                // Not downloaded: offer the download button.
                viewHolder.root.setClickable(false);
                viewHolder.button.setVisibility(View.VISIBLE);
                viewHolder.button.setText(R.string.download);
                viewHolder.button.setEnabled(true);
                // Cloning the root's constraints and rewiring bg_info's end edge to the button
                // keeps the text from running under it; the root must be a ConstraintLayout for
                // the cast.
                ConstraintSet set = new ConstraintSet();
                set.clone((ConstraintLayout) viewHolder.root);
                set.connect(R.id.bg_info, ConstraintSet.END,
                    R.id.bg_button, ConstraintSet.START, 0);
                set.applyTo((ConstraintLayout) viewHolder.root);
                viewHolder.check.setVisibility(View.INVISIBLE);
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
                break;
            case 1:
                // Downloading: show a disabled button.
                viewHolder.root.setClickable(false);
                viewHolder.button.setVisibility(View.VISIBLE);
                viewHolder.button.setText(R.string.downloading);
                viewHolder.button.setEnabled(false);
                ConstraintSet set2 = new ConstraintSet();
                set2.clone((ConstraintLayout) viewHolder.root);
                set2.connect(R.id.bg_info, ConstraintSet.END,
                    R.id.bg_button, ConstraintSet.START, 0);
                set2.applyTo((ConstraintLayout) viewHolder.root);
                viewHolder.check.setVisibility(View.INVISIBLE);
                viewHolder.checkBox.setVisibility(View.INVISIBLE);
                break;
            case 2:
                // Available: show the check mark or the check box.
                viewHolder.root.setClickable(selectable);
                viewHolder.button.setVisibility(View.GONE);
                ConstraintSet set3 = new ConstraintSet();
                set3.clone((ConstraintLayout) viewHolder.root);
                set3.connect(R.id.bg_info, ConstraintSet.END,
                    R.id.bg_check, ConstraintSet.START, 0);
                set3.applyTo((ConstraintLayout) viewHolder.root);
                viewHolder.check.setVisibility(selectable ? View.INVISIBLE :
                    View.VISIBLE);
                viewHolder.checkBox.setVisibility(selectable ? View.VISIBLE :
                    View.INVISIBLE);
                break;
        }
        // A new handler is made on each bind and captured by the download listener, so a later
        // click reports back to this position.
        UpdateHandler handler = new UpdateHandler(this, position);
        Context context = getContext();
        viewHolder.button.setTag(position);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting state 1 and refreshing right away redraws the button as disabled, so it
                // cannot be pressed again while the thread runs. The result comes back through the
                // handler.
                synchronized (lock) {
                	Item clickedItem = getItem(position);
                	clickedItem.state = 1;
                	int bgSource = clickedItem.sourceId;
                	int iconResId = clickedItem.iconResId;
					Runnable task = new DownloadTask(context, bgSource, iconResId,handler);
                	Thread t = new Thread(task);
                	t.start();
                	// Immediately refresh the UI.
                    notifyDataSetChanged();
                 }   
             }
         };
         viewHolder.button.setOnClickListener(listener);
         // Both widgets are set from the item each time, because a recycled row still shows the
         // previous item's value.
         viewHolder.check.setChecked(item.checked);
         viewHolder.checkBox.setChecked(item.checked);
         OnClickListener checkboxListener = new OnClickListener() {
             @Override
             public void onClick(View v) {
                 synchronized (lock) {
                     // XOR with true toggles the flag; the check box has already toggled itself,
                     // so the two stay in step.
                     getItem(position).checked ^= true;
                 }
             }
         };
         viewHolder.checkBox.setOnClickListener(checkboxListener);
         viewHolder.label.setText(item.title);
         viewHolder.image.setImageResource(item.iconResId);
         // Clearing the listener and clickability keeps icon taps from being consumed by the
         // image, including on recycled rows.
         viewHolder.image.setClickable(false);
         viewHolder.image.setOnClickListener(null);
         return convertView;
    }
    
    /**
     * Only delegates; both the click listeners and updateItemState redraw through this method.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    private Activity activity;

    /**
     * Mutable row model. state follows the 0, 1 and 2 meanings in updateItemState, and checked is
     * flipped in place by the check box listener.
     */
    public static class Item {
        public String title;
        public int sourceId;
        public int iconResId;
        public boolean checked;
        public int state;

        public Item(String title, int bgSource, int resId,
            boolean checked, int state) {
            this.title = title;
            this.sourceId = bgSource;
            this.iconResId = resId;
            this.checked = checked;
            this.state = state;
        }
    }

    /**
     * Field initializers run before the constructor body, so the constructor argument always
     * replaces this false.
     */
    private boolean selectable = false;
}
