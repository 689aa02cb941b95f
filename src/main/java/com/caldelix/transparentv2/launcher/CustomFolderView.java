package com.caldelix.transparentv2.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldelix.transparentv2.R;

/**
 * This class is used to display the folder. It animates the folder
 * opening from and closing back into its cell.
 *
 */
public class CustomFolderView extends RelativeLayout implements
        View.OnClickListener,
        View.OnLongClickListener {

    int page;
    int cellIndex;
    FolderInfo folder;
    int[] location;
    GridView grid;
    EditText  editText;
    ImageView editIcon;
    TextView title;
    FrameLayout editWrapper;
    DragController dragState;

    public CustomFolderView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.cellStyle);
        initViews(context);
    }

    private void initViews(Context cont) {
        this.setHapticFeedbackEnabled(false);
        inflate(cont, R.layout.cell_enlarge_folder, this);
        title = (TextView) findViewById(R.id.text);
        grid = (GridView) findViewById(R.id.grid_in_cell);
        editText = (EditText) findViewById(R.id.edit_text);
        editIcon = (ImageView) findViewById(R.id.folder_name_x);
        editWrapper = (FrameLayout) findViewById(R.id.edit_folder_wrapper);
        // The context must be a MainActivity, or this cast throws.
        dragState = ((MainActivity)cont).gridController;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        // The long press is always consumed.
        return true;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        switch(event.getAction()) {
            case DragEvent.ACTION_DRAG_EXITED:
                // Dragging out of an open folder hands the item back to this folder's page.
                if (dragState.folderView != null) {
                    dragState.pickUpFromPage(page);
                }
                break;
            case DragEvent.ACTION_DROP:
                // A drop clears every hold timer so the next drag starts from zero.
                dragState.folderHoldStart = 0;
                dragState.swapHoldStart = 0;
                dragState.reorderHoldStart = 0;
                // Returns false, so the drop is not reported as handled here and reaches
                // MainActivity's drag listener, which ends the drag.
                return false;
        }
        // Returning true for every other action keeps this view receiving the rest of the drag
        // events.
        return true;
    }

    /**
     * This opens the folder based on the FolderInfo associated with the folder. That
     * object is connected with the folder view.
     * @param mainAct is a reference to the MainActivity
     * @param cell is the CustomCellView that the user has pressed on
     */
    public static void openFolder (MainActivity mainAct, View cell) {
        // Passing the container with attachToRoot false gives the view that container's layout
        // params; the next line attaches it explicitly.
        CustomFolderView folderCell = (CustomFolderView) mainAct.
                getLayoutInflater().inflate(R.layout.enlarge_folder_cell,
                (FrameLayout) mainAct.findViewById(R.id.pager_container),
                false);

        ((ViewGroup) mainAct.findViewById(R.id.pager_container)).addView(folderCell);
        int[] location = new int[2];
        cell.getLocationOnScreen(location);
        folderCell.expand(mainAct, (CustomCellView) cell, location);
    }

    /**
     * This method opens the folder, and expands the folder view from
     * the position that the user selected.
     * @param mainActivity is a reference to the MainActivity
     * @param cell is the CustomCellView that the user selected
     * @param position is the location of the cell
     */
    public void expand (final MainActivity mainActivity,
                        final CustomCellView cell, int[] position) {

        mainActivity.pager.setSwipeEnabled(false);
        this.page = cell.pageIndex;
        this.cellIndex = cell.cellIndex;
        this.folder = cell.cellInfo;

        if (MainActivity.editMode)
            enableEditMode();
        else
            disableEditMode();

        mainActivity.cellManager.onFolderOpened(this.page);
        dragState.folderView = this;
        title.setText(this.folder.title);
        AbsListView.LayoutParams gridParams = new AbsListView.LayoutParams(MainActivity.cellWidth,
                MainActivity.cellHeight);
        RelativeLayout.LayoutParams folderGridParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();
        // Both sides use cellHeight, so the grid is a square three cells across. For example, a
        // cellHeight of 120 gives 360 by 360.
        folderGridParams.width = MainActivity.cellHeight * 3;
        folderGridParams.height = MainActivity.cellHeight * 3;
        grid.setLayoutParams(folderGridParams);
        grid.setAdapter(new CellAdapter(mainActivity, gridParams, folder, true));
        // This keeps a reference to the caller's array rather than a copy, so the next two lines
        // also change the caller's array. openFolder passes a fresh array each time.
        this.location = position;
        // This moves the start point up and left of the cell. For example, with a cellWidth of 100
        // and a cellHeight of 120, a cell at (400, 600) gives (220, 360).
        this.location[0] = (int) (this.location[0] - MainActivity.cellWidth * 1.8);
        this.location[1] = this.location[1] - MainActivity.cellHeight * 2;
        int x = this.location[0], y = this.location[1];
        // Zero duration and delay place the view at the cell offset and 0.2 scale before the 600
        // ms opening grows it to full size.
        LauncherHelper.translateAndUniformScale(this, 0, 0, x, y, 0.2f).start();
        AnimatorSet opening = LauncherHelper.translateAndScale(this, 600, 0,
                x, 1, y, 1, 0.2f, 1);
        opening.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Drops are re-enabled only once the opening animation has finished.
                dragState.setAcceptingDrops(true);
                int[] cellLoc = new int[2];
                cell.getLocationOnScreen(cellLoc);
                mainActivity.cellManager.refresh();
                // After opening, the collapse target is recomputed from the cell's current screen
                // position. The y offset here is 2.6 cell heights, not the 2 used at open; with a
                // cellHeight of 120, that subtracts 312.
                CustomFolderView.this.location = cellLoc;
                CustomFolderView.this.location[0] =
                        (int) (CustomFolderView.this.location[0] - MainActivity.cellWidth * 1.8);
                CustomFolderView.this.location[1] =
                        (int) (CustomFolderView.this.location[1] - MainActivity.cellHeight * 2.6);
            }
        });
        opening.start();
        LauncherHelper.fadeAnimator(mainActivity.headerView, 600, 0, 1, 0).start();
        LauncherHelper.fadeAnimator(mainActivity.footerView, 600, 0, 1, 0).start();
        LauncherHelper.fadeAnimator(mainActivity.dockView, 600, 0, 1, 0).start();
        mainActivity.pager.setEnabled(false);
    }

    /**
     * This method closes the folder, and does the opposite so the folder returns to the
     * selected cell
     * @param mainActivity is a reference to the MainActivity
     */
    public void collapse (final MainActivity mainActivity) {
        mainActivity.pager.setSwipeEnabled(true);
        final CustomFolderView folderView = this;
        // The closing animation shrinks the view to scale 0 at the stored cell offset.
        AnimatorSet closing = LauncherHelper.translateAndUniformScale(this, 600, 0,
                location[0], location[1], 0);
        closing.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                dragState.setAcceptingDrops(true);
                ((ViewGroup)getParent()).removeView(folderView);
                mainActivity.cellManager.refresh();
            }
        });
        closing.start();
        LauncherHelper.fadeAnimator(mainActivity.headerView, 600, 100, 0, 1).start();
        LauncherHelper.fadeAnimator(mainActivity.footerView, 600, 100, 0, 1).start();
        LauncherHelper.fadeAnimator(mainActivity.dockView, 600, 100, 0, 1).start();
        mainActivity.pager.setEnabled(true);
        // folderView is cleared at once, not when the closing animation ends, so drag exits during
        // the close no longer call pickUpFromPage.
        mainActivity.cellManager.onFolderClosed(this.page);
        dragState.folderView = null;
    }

    /**
     * This rebinds the title and the grid from the folder's FolderInfo
     */
    public void refresh () {
        title.setText(folder.title);
        CellAdapter adapter = (CellAdapter) grid.getAdapter();
        adapter.folder = folder;
        adapter.notifyDataSetChanged();
    }

    /**
     * This begins the editing the title of the folder
     */
    public void startRename () {
        String titleString = title.getText().toString();
        title.setVisibility(GONE);
        editText.setText(titleString);
        editText.setVisibility(VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        // Each rename replaces the previous listener.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionCode, KeyEvent event) {
                // The event is null for plain IME actions, so it is checked before reading the key
                // code.
                if ((actionCode == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String text = textView.getText().toString();
                    // An empty name keeps the old title, but the editor still closes.
                    if (text.length() > 0) {
                        folder.title = text;
                        title.setText(text);
                    }
                    editText.setVisibility(GONE);
                    title.setVisibility(VISIBLE);
                    InputMethodManager in = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    public void enableEditMode () {
        editWrapper.setClickable(true);
        editIcon.setVisibility(VISIBLE);
        editWrapper.setBackgroundColor(getResources().getColor(R.color.grey_editFolder));
    }

    public void disableEditMode () {
        editWrapper.setClickable(false);
        editIcon.setVisibility(GONE);
        editWrapper.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }
}
