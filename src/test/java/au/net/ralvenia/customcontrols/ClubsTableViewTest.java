/*
 * Checks ClubsTableView against anonymous data sources: the number of child views a data source
 * yields, the section and row counts the table reports, which clicks reach the listener, and how
 * inserting, removing and looking up rows by section and row keep the numbering. Each test builds
 * a fresh table on the Robolectric application context and sets a data source, which fills the
 * table. It then checks the children both by index and by section and row.
 */
package au.net.ralvenia.customcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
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
		// Records each click as "section:row" so the whole click history can be compared as one
		// string at the end.
		table.setClubsTableViewClickListener(new ClubsTableView.ClubsTableViewListener() {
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

		// Section 0 gives its header plus two rows, and section 1 gives three rows and no header,
		// so 1 + 2 + 3 = 6 children.
		assertEquals(6, table.getChildCount());
		assertEquals(2, table.getSectionCount());
		assertEquals(3, table.getRowCountForSection(1));
		// A section past the last one, here index 2 of two sections, reports -1 rather than zero
		// rows.
		assertEquals(-1, table.getRowCountForSection(2));
		// Child 0 is the header of section 0; the click list that ends up holding only "1:2" shows
		// that a header click reaches no listener.
		table.getChildAt(0).performClick();
		table.getListItemBySectionAndRow(1, 2).performClick();
		assertEquals("[1:2]", clicks.toString());
		table.removeViewBySectionAndRow(1, 2);
		// Once removed, the same section and row lookup finds nothing.
		assertNull(table.getListItemBySectionAndRow(1, 2));
	}

	/** Sections of the given row counts, each with a header; plain views as rows. */
	private static ClubsTableView.ClubsTableViewDataSource source(final int... rows) {
		return new ClubsTableView.ClubsTableViewDataSource() {
			@Override
			public int getNumberOfSections() {
				// With no arguments the source has zero sections, which the second test uses to
				// empty the table.
				return rows.length;
			}

			@Override
			public int RowsForSection(int section) {
				return rows[section];
			}

			@Override
			public View viewAtSectionRow(int section, int row, View convertView) {
				return new View(RuntimeEnvironment.getApplication());
			}

			@Override
			public View viewForSectionHeader(int section, View convertView) {
				return new View(RuntimeEnvironment.getApplication());
			}

			@Override
			public boolean isSectionHavingHeaderView(int section) {
				return true;
			}
		};
	}

	/** Inserting or removing rows renumbers only the rest of their section; plain rows are found. */
	@Test
	public void rowChangesKeepToTheirSectionAndPlainRowsAreFound() throws Exception {
		// Header 0, rows 0:0 and 0:1, header 1, rows 1:0 and 1:1.
		ClubsTableView table = new ClubsTableView(RuntimeEnvironment.getApplication());
		table.setTableDataSource(source(2, 2));
		View row = table.getListItemBySectionAndRow(1, 1);
		// With two headers the children run from index 0 to 5, so row 1:1 is the last child, at
		// index 5.
		assertSame(table.getChildAt(5), row);

		View inserted = new View(RuntimeEnvironment.getApplication());
		inserted.setTag(new JSONObject().put("section", 0).put("row", 1));
		// Inserting at index 2 a view tagged as row 0:1 pushes the old row 0:1 to index 3, where
		// it now answers as 0:2, while section 1 keeps its numbers.
		table.addRowAtIndex(2, inserted);
		assertSame(table.getChildAt(3), table.getListItemBySectionAndRow(0, 2));
		assertSame(row, table.getListItemBySectionAndRow(1, 1));
		// After the insert, index 4 holds the header of section 1, and a lookup with section -1
		// and row 1 returns that view.
		assertSame(table.getChildAt(4), table.getListItemBySectionAndRow(-1, 1));

		// Removing the views at indices 1 and 2 leaves the former row 0:2 at index 1, where it now
		// answers as 0:0.
		table.removeViewsRange(1, 2);
		assertSame(table.getChildAt(1), table.getListItemBySectionAndRow(0, 0));
		assertSame(row, table.getListItemBySectionAndRow(1, 1));

		table.removeViewBySectionAndRow(1, 1);
		assertNull(table.getListItemBySectionAndRow(1, 1));

		// An empty data source clears the table: it has zero sections, and even section 0 reports
		// -1 rows.
		table.setTableDataSource(source());
		assertEquals(0, table.getSectionCount());
		assertEquals(-1, table.getRowCountForSection(0));
	}
}
