package com.caldelix.transparentv2.launcher;

import android.view.View;

import java.util.ArrayList;

/**
 * Keeps the cells each page registers, indexed by page and cell index, and moves items in
 * activity.appPages for drags and folders.
 */
public class CellManager {
	MainActivity activity;
	ArrayList<CustomCellView[]> pages=new ArrayList<CustomCellView[]>();
	
	public CellManager(MainActivity activity){
		this.activity=activity;
	}
	
	/**
	 * A page built again replaces the cells registered before at the same indices.
	 */
	public void addCell(int page, CustomCellView cell){
		while(pages.size()<=page){
			pages.add(new CustomCellView[MainActivity.cellPerScreen]);
		}
		pages.get(page)[cell.cellIndex]=cell;
	}
	
	/**
	 * Cells of pages that appPages no longer has are left as they are.
	 */
	public void refresh(){
		for(int page=0; page<pages.size() && page<activity.appPages.size(); page++){
			for(CustomCellView cell : pages.get(page)){
				if(cell!=null){ cell.refresh(); }
			}
		}
	}
	
	public void reset(){
		MainActivity.editMode=false;
		for(CustomCellView[] page : pages){
			for(CustomCellView cell : page){
				if(cell!=null){
					LauncherHelper.stopWiggle(cell);
					cell.deleteIcon.setVisibility(View.GONE);
				}
			}
		}
		refresh();
	}
	
	public void onDragStarted(){
		for(CustomCellView[] page : pages){
			for(CustomCellView cell : page){
				if(cell!=null){
					LauncherHelper.startWiggle(cell);
					cell.updateDeleteVisibility();
				}
			}
		}
	}
	
	/**
	 * The items between from and to shift one place towards from.
	 */
	public void moveInPage(int page, int from, int to, DragController controller){
		ArrayList<FolderInfo> cells=activity.appPages.get(page);
		cells.add(to, cells.remove(from));
		controller.dragCell=pages.get(page)[to];
		controller.setAcceptingDrops(true);
		refresh();
	}
	
	public void swapBetweenPages(int pageA, int pageB, int indexA, int indexB, DragController controller){
		FolderInfo dragged=activity.appPages.get(pageA).get(indexA);
		activity.appPages.get(pageA).set(indexA, activity.appPages.get(pageB).get(indexB));
		activity.appPages.get(pageB).set(indexB, dragged);
		controller.dragCell=pages.get(pageB)[indexB];
		controller.setAcceptingDrops(true);
		refresh();
	}
	
	/**
	 * The dragged item goes into the empty slot toIndex; its old slot becomes empty.
	 */
	public void moveToPage(int fromPage, int toPage, int fromIndex, int toIndex, DragController controller){
		FolderInfo dragged=activity.appPages.get(fromPage).get(fromIndex);
		activity.appPages.get(fromPage).set(fromIndex, new FolderInfo());
		activity.appPages.get(toPage).set(toIndex, dragged);
		controller.dragCell=pages.get(toPage)[toIndex];
		refresh();
	}
	
	/**
	 * The dragged slot's items join the target's FolderInfo, which is titled "Folder" when it
	 * turns from one app into a folder; the dragged slot becomes empty. The caller refreshes the
	 * returned target.
	 */
	public CustomCellView createFolder(CustomCellView dragCell, CustomCellView target){
		FolderInfo folder=activity.appPages.get(target.pageIndex).get(target.cellIndex);
		if(folder.items.size()==1){ folder.title="Folder"; }
		folder.items.addAll(activity.appPages.get(dragCell.pageIndex).get(dragCell.cellIndex).items);
		activity.appPages.get(dragCell.pageIndex).set(dragCell.cellIndex, new FolderInfo());
		return target;
	}
	
	/**
	 * Moves the dragged item out of the open folder into the first empty slot of the page and
	 * returns the cell of that slot.
	 */
	public CustomCellView removeFromFolder(DragController controller, int page){
		ArrayList<FolderInfo> cells=activity.appPages.get(page);
		int index=LauncherHelper.indexOfEmptyCell(cells);
		controller.folderView.folder.items.remove(controller.draggedItem);
		cells.set(index, new FolderInfo(controller.draggedItem));
		return pages.get(page)[index];
	}
	
	public void onFolderOpened(int page){
		fadePage(page, 0.2f);
	}
	
	public void onFolderClosed(int page){
		fadePage(page, 1f);
	}
	
	private void fadePage(int page, float alpha){
		for(CustomCellView cell : pages.get(page)){
			if(cell!=null){ cell.animate().alpha(alpha).setDuration(600); }
		}
	}
}
