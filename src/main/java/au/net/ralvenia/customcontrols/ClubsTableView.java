package au.net.ralvenia.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every child view's tag is a JSONObject with section and row. Headers use section -1 and row set
 * to the section index.
 */
public class ClubsTableView extends TableLayout  implements View.OnClickListener{
	private ClubsTableViewDataSource dataSource ;
	private int[] sections ;
	private boolean[] isSectionHavingHeader;
	// Counts the rows added to the table
	private int rowCount = 1;
	private ClubsTableViewListener listener ;
	/**
	 * @param context
	 */
	public ClubsTableView(Context context) {
		super(context);
	}

	public ClubsTableView(Context context, AttributeSet attr){
		super(context, attr);
	}

	/**
	 * SEt the data source to the Table View 
	 * and refresh the view 
	 * @param tableDataSource
	 */
	public void setTableDataSource(ClubsTableViewDataSource tableDataSource){
		// Old rows and their tags are dropped before rebuilding from the new source.
		removeAllViews();
		this.dataSource = tableDataSource;

		initTableRow();
	}

	/**
	 * Add Data to the View
	 * Should be called only from initTabel function 
	 * @param view
	 * @throws JSONException 
	 */
	private void addViewToTableRow(View view,int section,int row) throws JSONException{
		JSONObject jsonObj = new JSONObject();
		rowCount++;
		jsonObj.put("section", section);
		jsonObj.put("row", row);
		view.setTag(jsonObj);
		view.setClickable(true);
		view.setOnClickListener(this);
		this.addView(view, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Initialize the Table Row from dataSource
	 */
	private void initTableRow() {
		// Any exception stops the build and keeps the rows added so far.
		try{
			int sectionCount = dataSource.getNumberOfSections();
			sections = new int[sectionCount];
			isSectionHavingHeader = new boolean[sectionCount];
			if(sectionCount == 0){
				return;
			}
			for(int i = 0 ; i < sections.length ; i++){
				View view;
				isSectionHavingHeader[i] = dataSource.isSectionHavingHeaderView(i);
				if(isSectionHavingHeader[i]){
					view = dataSource.viewForSectionHeader(i, null);
					
					// Null views are skipped, so child indexes do not map one to one onto section
					// and row.
					if(view != null){
						addViewToTableRow(view,-1,i);
					}
				}
				sections[i] = dataSource.RowsForSection(i);
				for(int j = 0 ; j < sections[i]; j++){
					view = dataSource.viewAtSectionRow(i, j, null);
					if(view != null){
						addViewToTableRow(view,i,j);
					}
				}
			}
		}catch(Exception e){
			Log.e(this.getClass().getName(), "Unable to add Table Row ");
			e.printStackTrace();
		}
		
	}

	/**
	 * To Insert a Row AT Index
	 * and Shift the rows to the bottom 
	 * @param index
	 * @param v
	 * @throws JSONException 
	 */
	public void addRowAtIndex(int index,View v) throws JSONException{
		
		// The later rows of the section that v is inserted into are incremented; headers and other
		// sections keep theirs. v is not tagged here; give it a JSONObject tag, or lookups that
		// scan all children fail and return null.
		this.addView(v, index);
		int section = -1;
		for(int i = index + 1; i < this.getChildCount(); i++){
			View rowView = this.getChildAt(i);
			JSONObject jsonData = (JSONObject) rowView.getTag();
			if(i == index + 1){
				section = jsonData.getInt("section");
			}
			if(section == -1 || jsonData.getInt("section") != section){
				break;
			}
			int row = jsonData.getInt("row");
			row++;
			jsonData.put("row", row);
		}
	}

	/**
	 * To remove a range of views from TabelView
	 * @param start
	 * @param length
	 * @throws JSONException
	 */
	public void removeViewsRange(int start,int length) throws JSONException{
		// Ranges past the last child are ignored without removing anything.
		if((start+length) > this.getChildCount()){
			return ;
		}
		int section = ((JSONObject) this.getChildAt(start).getTag()).getInt("section");
		this.removeViews(start, length);
		// Later rows of the same section shift down by length, e.g. removing 2 views at start 3
		// turns row 7 into row 5; headers and other sections keep theirs.
		for(int i = start; i < this.getChildCount(); i++){
			View rowView = this.getChildAt(i);
			JSONObject jsonData = (JSONObject) rowView.getTag();
			if(section == -1 || jsonData.getInt("section") != section){
				break;
			}
			int row = jsonData.getInt("row");
			row -= length;
			jsonData.put("row", row);
		}
	}

	/**
	 * Setter for ClubsTableViewListener
	 * @param listener
	 */
	public void setClubsTableViewClickListener(ClubsTableViewListener listener){
		this.listener = listener;
	}

	/**
	 * To call the Did Select Row at Section Method
	 */
	@Override
	public void onClick(View v) {
		if(listener != null){
			try{
				JSONObject jsonObj = (JSONObject) v.getTag();
				// Header rows are never reported to the listener.
				if(jsonObj.getInt("section") == -1){
					// Do nothing since it is a header
				}else{
					listener.didSelectRowAtSection(jsonObj.getInt("section"), jsonObj.getInt("row"),v);
				}
				
			}catch(Exception e){
				Log.e(this.getClass().getName(), "Unable process table click");
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * To set background 
	 * for selected Section and row
	 * @param section
	 * @param row
	 * @param color
	 */
	public void setItemBackgroundColor(int section, int row, int color) {
		try {
			for(int i = 0; i < this.getChildCount(); i++){
				View rowView = this.getChildAt(i);
				JSONObject tagJsonObj = (JSONObject) rowView.getTag();
				if(tagJsonObj.getInt("section") == section && tagJsonObj.getInt("row") == row){
					rowView.setBackgroundColor(color);
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Unable to set selected color");
		}
	}
	
	/**
	 * Return view based on section and Row
	 * @param section
	 * @param row
	 * @return
	 */
	public View getListItemBySectionAndRow(int section , int row){
		try{
			for(int i = 0 ; i < this.getChildCount(); i++){
				View rowView = this.getChildAt(i);
				JSONObject tagJsonObj = (JSONObject) rowView.getTag();
				if(tagJsonObj.getInt("section") == section && tagJsonObj.getInt("row") == row){
					return rowView;
				}
			}
		}catch(Exception e){
			Log.e(this.getClass().getName(), "Unable to get list item view by section and row");
			e.printStackTrace();
		}
		return null;
	}
	public int getRowCountForSection(int index){
		// Returns -1 for an index past the end; a negative index throws.
		return index >= sections.length ? -1 : sections[index];
	}
	public int getSectionCount(){
		return sections.length;
	}
	
	/**
	 * Remove view by section and row
	 * @param section
	 * @param row
	 */
	public void removeViewBySectionAndRow(int section, int row) {
		// Null when no child matches the section and row.
		View view = getListItemBySectionAndRow(section, row);
		this.removeView(view);
	
		
	}
	/**
	 * An interface that needs to be implemented by any object if they
	 * want the implement the ClubsTableView with Section and Rows 
	 *
	 */
	public interface ClubsTableViewDataSource{
		/**
		 * To Return number of section to be added to table view
		 * @return
		 */
		int getNumberOfSections();
		
		/**
		 * To return the number of rows for specified section
		 * @param section
		 * @return
		 */
		int RowsForSection(int section);
		
		/**
		 * To return the View to be used as Row
		 * @param section
		 * @param row
		 * @param convertView
		 * @return
		 */
		View viewAtSectionRow(int section ,int row , View convertView);
		
		/**
		 * To return the View to be used as Row when converted view 
		 * @param section
		 * @param convertView
		 * @return
		 */
		View viewForSectionHeader(int section, View convertView);
		
		/**
		 * TO return true or false if section has header else false
		 * @param section
		 * @return
		 */
		boolean isSectionHavingHeaderView(int section);
	}
	
	/**
	 * To be implemented by any object that needs to know when a Row is Selected
	 *
	 */
	public interface ClubsTableViewListener{
		/**
		 * To inform that the user has selected Row in Table
		 * @param section
		 * @param row
		 * @param v : Returns the CLicked view for any update
		 */
		void didSelectRowAtSection(int section , int row, View v);
	}	
}
