/*
 * Turns hover positions during a drag into launcher edits. beginDrag records the cell and page,
 * then repeated hoverCell calls pick one of three actions: merge into a folder (pointer in the
 * cell's centre), swap or move (elsewhere over a filled cell), or reorder (over an empty cell).
 * Each action has its own hold timer. Starting one timer zeroes the other two, and an action fires
 * only after its hold time passes, so a brief pass over a cell does nothing. An action turns
 * acceptingDrops off, and finishDrag turns it back on and clears the drag state. onDragEvent
 * scrolls the pager when the touch reaches either edge band.
 */
package com.caldelix.transparentv2.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.graphics.Point;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;

import com.caldelix.transparentv2.system.CrashReporter;

public class DragController {
	MainActivity activity;
	public AppItem draggedItem;
	public CustomCellView dragCell;
	
	//pager position
	int currentPage;
	int pageCount;
	public boolean pageScrolling; //set during an edge scroll, cleared after a delay
	
	//swapping / reordering
	long swapHoldStart=0;
	long folderHoldStart=0;
	long reorderHoldStart=0;
	
	boolean acceptingDrops=true;
	boolean dragFinished=true;
	CustomFolderView folderView;
	
	//scrolling edges
	public float leftEdge;
	public float rightEdge;
	
	//central area of a cell where hovering merges into a folder
	Point hotRangeX;
	Point hotRangeY;
	
	public DragController(MainActivity activity){
		this.activity=activity;
		// This is the middle half of a cell. For a cellWidth of 200, x must be between 50 and 150.
		hotRangeX=new Point((int)(MainActivity.cellWidth*0.25), (int)(MainActivity.cellWidth*0.75));
		hotRangeY=new Point((int)(MainActivity.cellHeight*0.25), (int)(MainActivity.cellHeight*0.75));
		
		// These are 5% bands on each side. For a pagerWidth of 1000, x below 50 or above 950
		// scrolls.
		leftEdge=MainActivity.pagerWidth*0.05f;
		rightEdge=MainActivity.pagerWidth*0.95f;
	}
	
	public static boolean inRange(int min, int max, int val){
		if(val>=min && val<=max){
			return true;
		}
		else{
			return false;
		}
	}
	
	public void beginDrag(CustomCellView cell)
	{
		dragFinished=false;
		dragCell=cell;
		currentPage=cell.pageIndex;
		activity.cellManager.onDragStarted();
		if(this.folderView!=null) { ((CellAdapter)folderView.grid.getAdapter()).notifyDataSetChanged();}
		// When a folder is open, draggedItem is set later, through the folder path.
		if(!cell.isFolderOpen) { draggedItem=dragCell.cellInfo.items.get(0);}
	}
	
	public void finishDrag(final float downX, final float downY)
	{
		try {
			
			draggedItem=null;
			dragFinished=true;
			MainActivity.dragActive=false;
			
			this.setAcceptingDrops(true);
			
			// With a folder view, the drag ends at once. Otherwise the cell is shown again and
			// animated back from the drop offset, and dragCell is cleared only when the animation
			// ends.
			if(this.folderView!=null )
			{
				CellAdapter adapter =  (CellAdapter) folderView.grid.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				dragCell = null;
				activity.onDragEnded();
			}
			else {
				dragCell.setVisibility(View.VISIBLE);
				int[] xy=LauncherHelper.computeCellOffset(downX, downY, dragCell);
				AnimatorSet dropAnimSet=LauncherHelper.translateAndScale(dragCell,200,0,xy[0],1.0f,xy[1],1.0f,1.2f,1.0f);
				dropAnimSet.addListener(new AnimatorListenerAdapter(){
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						dragCell=null;
						activity.onDragEnded();
					}
				});
				dropAnimSet.start();
			}
		}
		catch (Exception e) {
			CrashReporter.logException(e);
		}
	}
	
	public void hoverCell(int targetX, int targetY, CustomCellView target){
		// Hovering over the dragged cell's own slot resets all three timers.
		if(dragCell.pageIndex == target.pageIndex && target.cellIndex==dragCell.cellIndex //false hover
				){
			swapHoldStart=0;
			folderHoldStart=0;
			reorderHoldStart=0;
			return;
			}
		
		if(target.isEmpty){ //hover on empty index
			 hoverIndex(target.pageIndex);
			 return; 
			}
		else{
			if(inRange(hotRangeX.x, hotRangeX.y, targetX) && inRange(hotRangeY.x, hotRangeY.y, targetY)){ //hover on cell not empty
				mergeIntoFolder(target);
				return;
			}
			else{
				moveCellTo(target.pageIndex, target.cellIndex);
				return;
			}
		}
	}
	
	private void mergeIntoFolder(CustomCellView target)
	{
		if(folderHoldStart==0){
			swapHoldStart=0;
			reorderHoldStart=0;
			folderHoldStart=System.currentTimeMillis();
		}
		else{
			// After a 500 ms hold, a target with fewer than nine items gets the dragged item; the
			// folder is created and opened. The timer is reset even when the target is full.
			if(System.currentTimeMillis() - folderHoldStart > 500){
				if(target.cellInfo.items.size()<9)
				{
					this.setAcceptingDrops(false);
					AnimatorSet dragAnim=LauncherHelper.scaleAnimatorSet(dragCell,0,0,new float[]{1.2f,1});
					dragAnim.start();
					draggedItem=dragCell.cellInfo.items.get(0);
					activity.cellManager.createFolder(dragCell, target).refresh();
					CustomFolderView.openFolder(activity, target);
				}
				folderHoldStart=0;
				}
			}
	}
	
	public void pickUpFromPage(final int page)
	{
		this.setAcceptingDrops(false);
		dragCell=activity.cellManager.removeFromFolder(this,page);
		activity.cellManager.refresh();
		folderView.collapse(activity);
	}

	private void moveCellTo(int targetPage, int targetIndex)
	{
		if(this.swapHoldStart==0){
			folderHoldStart=0;
			reorderHoldStart=0;
			swapHoldStart=System.currentTimeMillis();
			}
		else{
			// After a 350 ms hold, the cell moves within its page or swaps with a cell on another
			// page.
			if(System.currentTimeMillis() - swapHoldStart >= 350){
				this.setAcceptingDrops(false);
				if(targetPage==dragCell.pageIndex){
					activity.cellManager.moveInPage(targetPage, dragCell.cellIndex, targetIndex, this);
				}
				else{
					activity.cellManager.swapBetweenPages(dragCell.pageIndex, targetPage, dragCell.cellIndex, targetIndex, this);
				}
				swapHoldStart=0;
			}
		}
	}
	
	//applies to empty index hovering
	public void hoverIndex(int pageIndex){
		// Position of the first empty cell on that page, as found by LauncherHelper.
		int targetCellIndex=LauncherHelper.indexOfEmptyCell(activity.appPages.get(pageIndex));
		// From another page this always moves. On the same page, nothing happens when the dragged
		// index equals the slot before the first empty cell.
		if(pageIndex!=dragCell.pageIndex || dragCell.cellIndex!=targetCellIndex-1){
			if(reorderHoldStart==0){
				swapHoldStart=0;
				folderHoldStart=0;
				reorderHoldStart=System.currentTimeMillis();
			}
			else{
				// A reorder needs only a 200 ms hold.
				if(System.currentTimeMillis() - reorderHoldStart>200)
				{
					if(pageIndex==dragCell.pageIndex){
						// Within a page the cell moves to the last filled position; from another
						// page it goes into the empty slot itself.
						activity.cellManager.moveInPage(pageIndex, dragCell.cellIndex, targetCellIndex-1, this);
					}
					else{
						activity.cellManager.moveToPage(dragCell.pageIndex, pageIndex, dragCell.cellIndex, targetCellIndex, this);
					}
					reorderHoldStart=0;
				}
			}
		}
	}

	public void onDragEvent(DragEvent event)
	{
		boolean leftEdgeHit=false;
		boolean rightEdgeHit=false;
		if(dragCell!=null) 
		{
			float touchX=event.getX();
			leftEdgeHit=touchX<leftEdge;
			rightEdgeHit=touchX>rightEdge;
			
			if(leftEdgeHit || rightEdgeHit)
			{
				// Each event inside an edge band calls scrollPage again.
				if(leftEdgeHit){ scrollPage(-1);} else{ scrollPage(1); }
			}
		}
	}
	
	public void scrollPage(int direction)
	{
		try {
		pageScrolling=true;
		// Paging wraps around. With 4 pages, scrolling left from page 0 lands on page 3, and
		// scrolling right from page 3 lands on page 0.
		if(currentPage==0 && direction==-1){
			currentPage=pageCount-1;
		}else if(currentPage==pageCount-1 && direction==1){
			currentPage=0;
		}else{
			currentPage+=direction;
		}
		activity.pager.setCurrentItem(currentPage);
		// pageScrolling stays true for 600 ms after each scroll.
		dragCell.postDelayed(resetScrollRunnable, 600);
		}
		catch (NullPointerException e) {
			CrashReporter.logException(e);
		}
		Log.d("edge", Integer.toString(currentPage));
	}
	
	private Runnable resetScrollRunnable=new Runnable()
	{
		@Override
		public void run()
		{
			pageScrolling=false;
		}
	};
	
	public void setAcceptingDrops(boolean state)
	{
		acceptingDrops=state;
	}
	
	public boolean getAcceptingDrops()
	{
		return acceptingDrops;
	}
}
