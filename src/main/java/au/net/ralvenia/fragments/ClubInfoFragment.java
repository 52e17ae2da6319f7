/*
 * Shows the club held in Util.club as an optional image slider above a sectioned ClubsTableView of
 * locations, description and website. onCreateView finds the slider fragment and the shared action
 * bar, then calls reloadClubInfo. That method builds the section data in getClubInfo and registers
 * this fragment as the table's data source and click listener, once per view. The table then calls
 * back into the section and row methods, which read clubInfoSectionDataArray. Row taps open a
 * location, map or web fragment. onDestroyView resets the loaded flag, removes the slider and
 * clears cached bitmaps.
 */
package au.net.ralvenia.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.ralvenia.RalveNiaActivity;
import au.net.ralvenia.R;
import au.net.ralvenia.customcontrols.ClubsTableView;
import au.net.ralvenia.customcontrols.SlidingImageFragment;
import au.net.ralvenia.customviews.ActionBar;
import au.net.ralvenia.datasource.ClubInfoDataSource;
import au.net.ralvenia.db.DatabaseHelper;
import au.net.ralvenia.db.table.Club;
import au.net.ralvenia.db.table.ClubLocation;
import au.net.ralvenia.util.Util;

import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;

public class ClubInfoFragment extends Fragment implements
        ClubsTableView.ClubsTableViewDataSource, ClubsTableView.ClubsTableViewListener, ActionBar.ActionBarListener {
    /**
     * Guards reloadClubInfo so the table data is built only once per view; onDestroyView resets
     * it.
     */
    boolean mIsInfoLoaded = false;
    /**
     * Static, so it is shared by every instance; removeFragments sets it to null, and onCreateView
     * fetches it again.
     */
    static ActionBar mActionbar;
    Club club;
    LinearLayout imageSliderParentLayout;
    ClubsTableView clubsTableView;
    ClubsTableView mClubInfoTableView;
    SlidingImageFragment slideImageFragment;
    View scrollViewSeparator;
    /**
     * Records which manager the slider was found in, so getClubInfo and removeFragments use the
     * same manager for show, hide and remove.
     */
    boolean useChildManager = false;
    ArrayList<ClubInfoDataSource> clubInfoRowDataArray;
    /**
     * Each entry is a section whose subList holds its row entries, in this order: locations,
     * description, then contact if the club has a website.
     */
    ArrayList<ClubInfoDataSource> clubInfoSectionDataArray;
    String clubUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clubinfo, container, false);
        imageSliderParentLayout = (LinearLayout) view.findViewById(R.id.clubInfoFragmentSliderParentLayout);
        // The parent manager is tried first; if the slider is absent there, the child manager is
        // used. The flag is set even when that lookup also returns null.
        slideImageFragment = (SlidingImageFragment) this.getFragmentManager().findFragmentById(R.id.fragmentClubInfoSliderImage);
        if (slideImageFragment == null) {
            slideImageFragment = (SlidingImageFragment) this.getChildFragmentManager().findFragmentById(R.id.fragmentClubInfoSliderImage);
            useChildManager = true;
        }
        scrollViewSeparator = view.findViewById(R.id.clubInfoFragmentCellSeparator);
        mClubInfoTableView = (ClubsTableView) view.findViewById(R.id.clubInfoTableView);
        // The action bar must be fetched before reloadClubInfo, which does nothing while
        // mActionbar is null.
        mActionbar = DetailsFragment.getInstance().getActionBar();
        reloadClubInfo();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first of the three action bar items is made visible. The title falls back to
        // "Club Info" when there is no club or it has no name.
        mActionbar.setItemsVisibility(true, false, false);
        mActionbar.setItemsText(null, (Util.club != null && Util.club.getName() != null) ? Util.club.getName() : "Club Info", null);
        mActionbar.setActionBarListener(this);
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag lets the next onCreateView rebuild the table data for a new view.
        mIsInfoLoaded = false;
        removeFragments();
        Util.clearBitmapCache(this.getClass().getSimpleName());
        super.onDestroyView();
    }

    @Override
    public int getNumberOfSections() {
        // This is 2 or 3: the location and description sections are always added, and the contact
        // section only when the club has a website.
        return clubInfoSectionDataArray.size();
    }

    @Override
    public int RowsForSection(int sectionNumber) {
        ClubInfoDataSource currentSection = clubInfoSectionDataArray.get(sectionNumber);
        return currentSection.subList.size();
    }

    @Override
    public boolean isSectionHavingHeaderView(int section) {
        ClubInfoDataSource currentSection = clubInfoSectionDataArray.get(section);
        // The tag is compared with the literal "CONTACT", but section tags come from string
        // resources, so a header shows only when that resource text matches.
        return (currentSection.tag != null && ((String) currentSection.tag).equals("CONTACT"));
    }

    @Override
    public View viewForSectionHeader(int section, View convertView) {
        ClubInfoDataSource currentSection = clubInfoSectionDataArray.get(section);
        TextView view = null;
        // Sections other than "CONTACT" get a null header view.
        if (((String) currentSection.tag).equals("CONTACT")) {
            view = new TextView(this.getActivity().getApplicationContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // getDimension returns pixels, hence the pixel unit.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.clubs_table_view_section_header_font_size));
            view.setTypeface(null, Typeface.BOLD);
            view.setText(getResources().getString(R.string.clubinfo_fragment_contact_sction_header_title));
            view.setBackgroundColor(getResources().getColor(R.color.clubinfo_fragment_section_background_color));
            Util.setHeaderColor(view);
        }
        return view;
    }

    @Override
    public View viewAtSectionRow(int section, int row, View convertView) {
        // convertView is not reused; a fresh row is inflated on every call. Any section/tag pair
        // not matched below returns null.
        View view = null;
        ClubInfoDataSource currentSection = clubInfoSectionDataArray.get(section);
        String sectionTag = (String) currentSection.tag;
        // Section 0 is the locations section. Favourite locations get the favourite layout with a
        // star icon. The "N  Locations" summary row uses the plain row layout.
        if (section == 0) {
            ClubInfoDataSource currentRowObject = clubInfoSectionDataArray.get(section).subList.get(row);
            if (currentRowObject.isFavorite) {
                view = LayoutInflater.from(this.getActivity().getApplicationContext()).inflate(R.layout.favourite_row, null);
                view.findViewById(R.id.favoriteRowIcon).setVisibility(View.VISIBLE);
                (((ImageView) view.findViewById(R.id.favoriteRowIcon))).setImageDrawable(getResources().getDrawable(R.drawable.favourite));
                ((TextView) view.findViewById(R.id.favoriteRowCellTextView)).setText(currentRowObject.title);
                Util.setPrimaryTextColorToTextView(((TextView) view.findViewById(R.id.favoriteRowCellTextView)));
                ((ImageView) view.findViewById(R.id.favoriteRowCellImage)).setImageResource(R.drawable.arrowwhite);
            } else {
                view = LayoutInflater.from(this.getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow, null);
                ((TextView) view.findViewById(R.id.detailViewcellTextView)).setText(currentRowObject.title);
                Util.setPrimaryTextColorToTextView(((TextView) view.findViewById(R.id.detailViewcellTextView)));
                ((ImageView) view.findViewById(R.id.detailViewCellImage)).setImageResource(R.drawable.arrowwhite);
            }
        } else {
            if (sectionTag.equals("CONTACT")) {
                view = LayoutInflater.from(this.getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow, null);
                TextView cellContentView = (TextView) view.findViewById(R.id.detailViewcellTextView);
                Util.setPrimaryTextColorToTextView(((TextView) view.findViewById(R.id.detailViewcellTextView)));
                // The row shows the website text with a website icon; tapping it is handled by its
                // "WEBSITE_ROW" tag in didSelectRowAtSection.
                cellContentView.setText(club.getWebsite());
                ((ImageView) view.findViewById(R.id.detailViewCellImage)).setImageResource(R.drawable.websiteicon);
            } else if (sectionTag.equals("DESCRIPTION")) {
                view = LayoutInflater.from(this.getActivity().getApplicationContext()).inflate(R.layout.restaurant_tablerow, null);
                view.findViewById(R.id.detailViewCellSeparator).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.detailViewcellTextView)).setText(Html.fromHtml(club.getDescription()));
                Util.setPrimaryTextColorToTextView(((TextView) view.findViewById(R.id.detailViewcellTextView)));
                ((ImageView) view.findViewById(R.id.detailViewCellImage)).setVisibility(View.GONE);
            }
        }

        return view;
    }

    /**
     * Returns true if any location is a favourite. Unlike getClubInfo, it does not skip hidden
     * locations.
     */
    public Boolean favoriteLocation() {
        ForeignCollection<ClubLocation> clubLocations = club.getClubLocations();
        for (ClubLocation clublocation : clubLocations) {
            if (clublocation.isFavourite())
                return true;
        }
        return false;
    }

    @Override
    public void onLeftNavigationItemClicked() {
        MainScreenFragment.getInstance().showMenuAnimation();
    }

    @Override
    public void onRightNavigationItemClicked() {

    }

    @Override
    public void didSelectRowAtSection(int section, int row, View view) {
        // Dispatch depends only on the row's tag. Rows with a null tag, such as the description
        // row, do nothing when tapped.
        ClubInfoDataSource currentRow = clubInfoSectionDataArray.get(section).subList.get(row);
        String currentRowTag = (String) currentRow.tag;
        if (currentRowTag != null) {
            if (currentRowTag.equals(getResources().getString(R.string.clubinfo_fragment_favorite_location_tag))) {
                // Favourite rows carry the location id as their rowObject, so it is loaded from
                // the database and shown in a ClubLocationFragment.
                long currentLocationId = (Long) currentRow.rowObject;
                try {
                    ClubLocation clubLocation = DatabaseHelper.getInstance(getActivity()).getClubLocationDAO().getById(currentLocationId);
                    ClubLocationFragment clubLocationFragment = new ClubLocationFragment();
                    clubLocationFragment.setClubLocation(clubLocation);
                    DetailsFragment.getInstance().replaceFragment(clubLocationFragment, "ClubLocationInfoFragment");
                } catch (SQLException e) {
                    // A database error is only printed, and no navigation happens.
                    e.printStackTrace();
                }
            } else if (currentRowTag.equals(getResources().getString(R.string.clubinfo_fragment_other_than_favorite_location))) {
                // The summary row's subList holds the visible non-favourite locations. With three
                // of them the map fragment opens; with exactly one, that location opens directly,
                // as for a favourite. The summary row's own rowObject (the count) is not read.
                if (currentRow.subList.size() > 1) {
                    ClubLocationMapFragment clubLocationMapFragment = new ClubLocationMapFragment();
                    DetailsFragment.getInstance().replaceFragment(clubLocationMapFragment, "ClubInfoFragment");
                } else if (currentRow.subList.size() == 1) {
                    Long currentLocationId = (Long) currentRow.subList.get(0).rowObject;
                    try {
                        ClubLocation clubLocation = DatabaseHelper.getInstance(getActivity()).getClubLocationDAO().getById(currentLocationId);
                        ClubLocationFragment clubLocationFragment = new ClubLocationFragment();
                        clubLocationFragment.setClubLocation(clubLocation);
                        DetailsFragment.getInstance().replaceFragment(clubLocationFragment, "ClubLocationInfoFragment");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else if (currentRowTag.equals("WEBSITE_ROW")) {
                // The website opens in a WebViewDetailFragment added through this fragment's own
                // manager, not replaced inside DetailsFragment.
                WebViewDetailFragment webViewDetailFragment = new WebViewDetailFragment();
                webViewDetailFragment.setClubUrl(club.getWebsite());
                RalveNiaActivity.addFragment(this.getFragmentManager(), webViewDetailFragment, "ClubInfo");
            }
        }
    }

    private void removeFragments() {
        // The manager is picked the same way as in onCreateView, so the slider is removed from
        // where it was found.
        FragmentManager childFragmentManager;
        if (useChildManager) {
            childFragmentManager = getChildFragmentManager();
        } else {
            childFragmentManager = getFragmentManager();
        }
        Fragment fragment = childFragmentManager.findFragmentById(R.id.fragmentClubInfoSliderImage);
        // The remove is committed only when the slider exists and the manager is not destroyed.
        if (fragment != null && !childFragmentManager.isDestroyed())
            childFragmentManager.beginTransaction().remove(fragment).commit();
        // Clearing the static action bar stops reloadClubInfo from running until onCreateView
        // fetches it again.
        mActionbar = null;
    }

    public void reloadClubInfo() {
        // This runs only when a club is selected, the action bar is present and the data is not
        // yet loaded, so repeated calls are no-ops.
        if (Util.club != null && mActionbar != null && !mIsInfoLoaded) {
            mActionbar.setItemsText(null, (Util.club != null) ? Util.club.getName() : "Club Info", null);
            // getClubInfo must run before the table gets its data source, because the data source
            // methods read clubInfoSectionDataArray, which is null until then.
            getClubInfo();
            mClubInfoTableView.setTableDataSource(this);
            mClubInfoTableView.setClubsTableViewClickListener(this);
            mIsInfoLoaded = true;
        }
    }

    public void OpenWebViewFragment() {
    }

    public void OpenPDFViewFragment() {
    }

    public void DialNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, so a dialog shows the number
        // instead of starting a call.
        if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            String phoneCallUri = "tel:5550100123";
            // ACTION_CALL places the call directly rather than opening the dialer.
            Intent phoneCallIntent = new Intent(Intent.ACTION_CALL);
            phoneCallIntent.setData(Uri.parse(phoneCallUri));
            startActivity(phoneCallIntent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.phone_error_msg_name) + " 5550100123 instead")
                    .setTitle(R.string.phone_error_title_name)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok_action_name,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void OpenComposeMail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients = new String[]{"contact@example.com"};
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject_name));
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""));
        emailIntent.setType("text/html");
        // The chooser lets the user pick a mail app; the subject comes from resources and the HTML
        // body is empty.
        startActivity(Intent.createChooser(emailIntent, "Send mail client :"));
    }

    public void getClubInfo() {
        // Takes a snapshot of the selected club; the table methods and the click handlers all read
        // this field.
        club = Util.club;
        FragmentManager manager;
        if (useChildManager) {
            manager = getChildFragmentManager();
        } else {
            manager = getFragmentManager();
        }
        // The slider is shown and filled only when the club has images; otherwise it stays hidden
        // and the layout keeps its default size.
        if (slideImageFragment != null && club.getImages().size() > 0) {
            manager.beginTransaction().show(slideImageFragment).commit();
            slideImageFragment.setAttributeImages(40, club.getImages(), this.getClass().getSimpleName());
            imageSliderParentLayout.setLayoutParams(Util.imageSliderParams());
            scrollViewSeparator.setVisibility(View.VISIBLE);
        } else if (slideImageFragment != null) {
            manager.beginTransaction().hide(slideImageFragment).commit();
        }
        clubInfoRowDataArray = new ArrayList<ClubInfoDataSource>();
        clubInfoSectionDataArray = new ArrayList<ClubInfoDataSource>();
        int otherThanFavoriteLocations = 0;
        ArrayList<ClubInfoDataSource> otherThanFavoriteLocationsList = new ArrayList<ClubInfoDataSource>();
        // Hidden locations are skipped. Favourites each become their own row tagged with the
        // favourite tag. Non-favourites are collected for one summary row. Example: A is a
        // favourite, B and C are not, and D is hidden, so section 0 becomes [A, "2  Locations"],
        // with B and C in the summary row's subList.
        for (ClubLocation clublocation : club.getClubLocations()) {
            if (!clublocation.isHidden()) {
                if (clublocation.isFavourite()) {
                    clubInfoRowDataArray.add(new ClubInfoDataSource(clublocation.getTitle(), true, clublocation.getId(), null, getResources().getString(R.string.clubinfo_fragment_favorite_location_tag)));
                } else {
                    otherThanFavoriteLocations++;
                    otherThanFavoriteLocationsList.add(new ClubInfoDataSource(clublocation.getTitle(), false, clublocation.getId(), null, null));
                }
            }
        }

        // No summary row is added when every visible location is a favourite.
        if (otherThanFavoriteLocations > 0) {
            clubInfoRowDataArray.add(new ClubInfoDataSource(otherThanFavoriteLocations + "  Locations", false, Integer.valueOf(otherThanFavoriteLocations), otherThanFavoriteLocationsList, getResources().getString(R.string.clubinfo_fragment_other_than_favorite_location)));
        }
        // Section 0 has a null tag, so it gets no header and is matched in viewAtSectionRow by its
        // index 0.
        clubInfoSectionDataArray.add(new ClubInfoDataSource("", false, "", clubInfoRowDataArray, null));
        // A new list is started for each section, because the previous list is now owned by the
        // section entry just added.
        clubInfoRowDataArray = new ArrayList<ClubInfoDataSource>();
        clubInfoRowDataArray.add(new ClubInfoDataSource(club.getDescription(), false, null, null, null));
        clubInfoSectionDataArray.add(new ClubInfoDataSource("", false, "", clubInfoRowDataArray, getResources().getString(R.string.clubinfo_fragment_description_section_tag)));

        clubInfoRowDataArray = new ArrayList<ClubInfoDataSource>();
        if (club.getWebsite() != null) {
            // The "WEBSITE_ROW" tag is what didSelectRowAtSection matches to open the web view.
            clubInfoRowDataArray.add(new ClubInfoDataSource(club.getWebsite(), false, "contact", null, "WEBSITE_ROW"));
        }

        // The contact section is added only when the website row was added, so a club without a
        // website has two sections.
        if (clubInfoRowDataArray.size() > 0)
            clubInfoSectionDataArray.add(new ClubInfoDataSource("", false, null, clubInfoRowDataArray, getResources().getString(R.string.clubinfo_fragment_contact_section_tag)));
    }
}
