package au.net.ralvenia.customcontrols;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Flattens sections into one list: each section has an optional header row followed by its rows.
 */
public class ClubsListViewAdapter extends BaseAdapter{
	
	private ListDataModel listDataModel;
	private boolean[] isViewAvailableForSection;
	private int[] sectionRows;
	
	@Override
	public int getCount() {
		
		if (listDataModel != null) {
			int sectionCount = listDataModel.getNumberOfSections();
			
			if (sectionCount == 0) {
				return 0;
			}
			int totalRowCount = 0;
			// getCount rebuilds both arrays; getView reads them, so it depends on getCount having
			// run since the model was set.
			isViewAvailableForSection = new boolean[sectionCount];
			int sectionHeaderNotAvailableCount = 0;
			for (int i = 0; i < sectionCount; i++) {
				if (!isViewAvailableForSection[i]) {
					isViewAvailableForSection[i] = listDataModel.isSectionHavingHeaderView(i);
				}
				if (!isViewAvailableForSection[i]) {
					sectionHeaderNotAvailableCount++;
				}
			}
			sectionRows = new int[sectionCount];
			
			// One slot per header present plus all rows. Example: headers only on section 0, rows
			// 3 and 2, gives 1 + 5 = 6.
			totalRowCount = sectionCount - sectionHeaderNotAvailableCount;
			for (int i = 0; i < sectionRows.length; i++) {
				sectionRows[i] = listDataModel.RowsForSection(i);
				totalRowCount += sectionRows[i];
			}
			return totalRowCount;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		if (listDataModel != null) {
			int currentSection = 0;
			int rowsTraversed = 0;
			boolean traversed = false;
			// Example for the layout above: position 4 ends the walk with currentSection 1 and
			// rowsTraversed 4, giving row 0 of section 1.
			if (isViewAvailableForSection[0]) {
				rowsTraversed++;
			}
			for (int i = 0; i < sectionRows.length; i++) {
				if ((sectionRows[i] + rowsTraversed) > position) {
					traversed = false;
					break;
				}else {
					currentSection++;
					rowsTraversed += sectionRows[i];
					// Position falls exactly on a section boundary, so it is that section's header
					// slot if it has one.
					if (rowsTraversed == position) {
						traversed = true;
						break;
					}
					if (isViewAvailableForSection[currentSection]) {
						rowsTraversed++;	
					}
				}
			}

			if (isViewAvailableForSection[currentSection] && (position == 0 || traversed)) {
				return listDataModel.viewForSectionHeader(currentSection, convertView);
			}else{
				// Row index within the section is position minus all header and row slots before
				// it.
				return listDataModel.viewAtSectionRow(currentSection, position - rowsTraversed, convertView);
			}
		}

		return null;
	}

	public void setListDataModel(ListDataModel listDataModel) {
		this.listDataModel = listDataModel;
	}
	
	/**
	 * A list Data Model
	 */
	public interface ListDataModel{
		/**
		 * Returns number of sections in list view
		 * @return
		 */
		int getNumberOfSections();
		
		/**
		 * Return number of rows in indexed section
		 * @param sectionIndex
		 * @return
		 */
		int RowsForSection(int sectionIndex);
		
		/**
		 * Return View for provided Section and index for List Row
		 * @param sectionIndex
		 * @param rowIndex
		 * @param convertView
		 * @return
		 */
		View viewAtSectionRow(int sectionIndex,int rowIndex,View convertView);
		
		/**
		 * Return View for provided section and convert View
		 * @param sectionIndex
		 * @param convertView
		 * @return
		 */
		View viewForSectionHeader(int sectionIndex,View convertView);

		/**
		 * Check whether Section is having header view
		 * @param sectionIndex
		 * @return
		 */
		boolean isSectionHavingHeaderView(int sectionIndex);
	}
}
