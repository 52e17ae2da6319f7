package au.net.ralvenia.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClubsTableViewTest {

	/** Two sections, the first with a header: rows are tagged and clicks report section and row. */
	@Test
	public void buildsSectionsAndReportsRowClicksButNotHeaders() {
		ClubsTableView table = new ClubsTableView(RuntimeEnvironment.getApplication());
		final List<String> clicks = new ArrayList<String>();
		table.setCampsTableViewClickListener(new ClubsTableView.CampsTableViewListener() {
			@Override
			public void didSelectRowAtSection(int section, int row, View v) {
				clicks.add(section + ":" + row);
			}
		});
		table.setTableDataSource(new ClubsTableView.ClubsTableViewDataSource() {
			@Override
			public int getNumberOfSections() {
				return 2;
			}

			@Override
			public int RowsForSection(int section) {
				return section == 0 ? 2 : 3;
			}

			@Override
			public View viewAtSectionRow(int section, int row, View convertView) {
				return new LinearLayout(RuntimeEnvironment.getApplication());
			}

			@Override
			public View viewForSectionHeader(int section, View convertView) {
				return new LinearLayout(RuntimeEnvironment.getApplication());
			}

			@Override
			public boolean isSectionHavingHeaderView(int section) {
				return section == 0;
			}
		});

		assertEquals(6, table.getChildCount());
		assertEquals(2, table.getSectionCount());
		assertEquals(3, table.getRowCountForSection(1));
		assertEquals(-1, table.getRowCountForSection(2));
		table.getChildAt(0).performClick();
		table.getListItemBySectionAndRow(1, 2).performClick();
		assertEquals("[1:2]", clicks.toString());
		table.removeViewBySectionAndRow(1, 2);
		assertNull(table.getListItemBySectionAndRow(1, 2));
	}
}
