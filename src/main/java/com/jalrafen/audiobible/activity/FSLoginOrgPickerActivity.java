/*
 * Fetches the organizations that the login manager lists for the "orgFilter" extra (an empty
 * string when the extra is absent), sorts them by name, and shows them in a ListView.
 * GroupedListAdapter flattens a list of GroupAdapter sections into rows, each section being a
 * header row followed by its items. The first section is a single default organization built from
 * OrganizationSettings under a blank header; after it come one section per uppercase first letter.
 * Tapping a row asks the user to accept that organization's terms. Accepting returns its name,
 * orgID and smallImageUrl to the caller and finishes, while View opens the terms in WebActivity.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists organizations from the login manager (those the "orgFilter" extra asks for, when it is
 * given, such as "getsubs:ORG" for the sub-organizations of ORG), grouped by first letter. The
 * user must accept an organization's terms before it is returned.
 */
public class FSLoginOrgPickerActivity extends BaseLoginActivity {

	/* ***********************************************************************************
	 * STATE
	 */

	String _orgFilter;

	/* ***********************************************************************************
	 * Organization Picker Item OnClickListener
	 */

	private final AdapterView.OnItemClickListener _itemClickListener = (parent, clickedView, position, id) -> {
		// Only item rows reach this listener, because isEnabled disables every header row; item
		// rows yield a JSONObject from getItem (header rows yield a String), so the cast holds.
		// "Don't Accept" has a null listener and just closes the dialog.
		final JSONObject organization = (JSONObject) parent.getItemAtPosition(position);
		new AlertDialog.Builder(this)
				.setTitle("Register")
				.setMessage(String.format("Do you agree to the privacy and usage terms for the following organization?\n\n%s\n", organization.optString("name")))
				.setPositiveButton("Accept", (dialog, which) -> pick(organization))
				.setNeutralButton("View", (dialog, which) -> showTerms(organization))
				.setNegativeButton("Don't Accept", null)
				.show();
	};

	/* ***********************************************************************************
	 * Overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base class may already be finishing after super.onCreate; returning here skips the
		// layout and the network request.
		if (isFinishing())
			return;

		setGAScreenName("User Organization Chooser");

		Intent intent = getIntent();
		if (intent != null) {
			_orgFilter = intent.getStringExtra("orgFilter");
		}

		setContentView(R.layout.org_picker);
		setTitle(R.string.account_available_org_selector_title);

		showWaiting("Retrieving available organizations.");
		// The waiting indicator is stopped first, and the list is built only if the activity is
		// still alive, since the reply can arrive after the user has left.
		Managers.get(LoginManager.class).getOrganizationList(_orgFilter != null ? _orgFilter : "", new ManagerHelper.CallbackUIWithResult<JSONArray>() {
			@Override
			public void onSuccess(JSONArray jsonArray) {
				stopWaiting();
				if (!isFinishing()) {
					loadOrgs(jsonArray);
				}
			}
			@Override
			public void onError(int errorCode, String errorMessage) {
				displayMessage("Account Error", errorMessage, true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/* ***********************************************************************************
	 * List Creation
	 */

	private void loadOrgs(JSONArray organizations) {

		// optJSONObject yields null for an index that holds no JSON object. The sort puts names in
		// the order that createAdapter relies on to form its letter sections.
		ArrayList<JSONObject> list = new ArrayList<>();
		if (organizations != null) {
			for (int x=0; x<organizations.length(); x++) {
				JSONObject current = organizations.optJSONObject(x);
				list.add(current);
			}
			sort(list);
		}

		ListView orgListView = findViewById(R.id.orgListView);
		if (orgListView != null) {
			orgListView.setAdapter(createAdapter(list));
			orgListView.setOnItemClickListener(_itemClickListener);
			orgListView.setFastScrollAlwaysVisible(true);
			orgListView.setFastScrollEnabled(true);
		}
	}

	private void showTerms(JSONObject organization) {
		Intent intent = new Intent(this, WebActivity.class);
		// Without a usable privacyUrl (missing, empty or the text "null"), a per-organization
		// terms page addressed by orgID is used instead.
		String url = organization.optString("privacyUrl", "");
		if (url.length() == 0 || url.equalsIgnoreCase("null")) {
			url = String.format("https://orgs.example/orgserver/organizations/privacyandusage/pandu.html?org=%s", organization.optString("orgID"));
		}
		intent.putExtra("url", url);
		intent.putExtra("title", getString(R.string.login_privacy_and_terms));
		startActivity(intent);
	}

	private void pick(JSONObject org) {
		// optString gives an empty string for any missing key, so the caller always receives all
		// three extras.
		String orgName = org.optString("name");
		String orgId = org.optString("orgID");
		String smallImageUrl = org.optString("smallImageUrl");

		Intent resultData = new Intent();
		resultData.putExtra("name", orgName);
		resultData.putExtra("orgID", orgId);
		resultData.putExtra("smallImageUrl", smallImageUrl);

		setResult(RESULT_OK, resultData);
		finish();
	}

	/**
	 * Case-insensitive name order; a missing name compares as "", so it sorts first. For example,
	 * "beta" and "Alpha" become "Alpha", "beta".
	 */
	private void sort(ArrayList<JSONObject> list) {
		if (list != null) {
			//noinspection DataFlowIssue
			list.sort((obj1, obj2) -> obj1.optString("name").compareToIgnoreCase(obj2.optString("name")));
		}
	}

	private GroupedListAdapter createAdapter(ArrayList<JSONObject> organizations) {

		// The default section is always added first, so the adapter never has zero sections. The
		// organizations then fill letter sections, relying on sorted input: a new section opens
		// whenever the first letter changes. For example, "Alpha", "atlas", "Beta" give A:[Alpha,
		// atlas] and B:[Beta]. Organizations with an empty name are dropped.
		GroupedListAdapter adapter = new GroupedListAdapter();
		JSONObject defaultOrg = createDefaultSection();
		OrgSectionAdapter defaultSectionAdapter = createDefaultSectionAdapter(defaultOrg);
		adapter.addSection(defaultSectionAdapter);

		if (organizations != null) {
			String currentSectionName = null;
			OrgSectionAdapter sectionAdapter = null;
			List<JSONObject> sectionData = null;

			for (JSONObject org : organizations) {
				String orguserName = org.optString("name");
				if (orguserName.length() > 0) {
					String firstChar = orguserName.substring(0, 1).toUpperCase();
					if (currentSectionName == null || !currentSectionName.equals(firstChar)) {
						sectionData = new ArrayList<>();
						sectionAdapter = new OrgSectionAdapter(this, firstChar, sectionData);
						adapter.addSection(sectionAdapter);

						currentSectionName = firstChar;
					}

					// An organization whose orgID is "default" in any case copies its fields into
					// defaultOrg. That is the same object held by the default section's list, so
					// the top row shows these server values. The organization also stays in its
					// own letter section. A JSONException leaves the fields written before it in
					// place.
					if (org.optString("orgID").equalsIgnoreCase("default")) {
						try {
							defaultOrg.put("name", org.optString("name"));
							defaultOrg.put("orgID", "default");
							defaultOrg.put("description", org.optString("description"));
							defaultOrg.put("smallImageUrl", org.optString("smallImageUrl"));
						} catch (JSONException e) {
						}
					}
					//noinspection DataFlowIssue
					sectionData.add(org);
				}
			}
		}

		return adapter;
	}

	private JSONObject createDefaultSection() {
		JSONObject orgItem = new JSONObject();
		try {
			// The name falls back to the default_org_name string when settings give null or empty.
			// Any exception is swallowed, leaving a partly filled entry rather than failing the
			// screen.
			String name = OrganizationSettings.getOrganizationDefaultName();
			if (name != null && !name.isEmpty()) {
				orgItem.put("name", name);
			}
			else {
				orgItem.put("name", getString(R.string.default_org_name));
			}
			orgItem.put("orgID", "default");
			orgItem.put("description", OrganizationSettings.getOrganizationDefaultDescription());
			orgItem.put("smallImageUrl", OrganizationSettings.getOrganizationDefaultSmallImageUrl());
		} catch (Exception ignored) {}
		return orgItem;
	}
	
	private OrgSectionAdapter createDefaultSectionAdapter(JSONObject org) {
		List<JSONObject> defaultList = new ArrayList<>();
		defaultList.add(org);
		// The empty header text makes the default section's header row blank.
		return new OrgSectionAdapter(this, "", defaultList);
	}

	/* ***********************************************************************************
	 * Support Classes
	 */

	private static class OrgSectionAdapter extends GroupAdapter<JSONObject> {

		public OrgSectionAdapter(Context context, String name, List<JSONObject> objects) {
			super(context, 0, objects);
			setHeaderText(name);
		}

		@Override
		public View getHeaderView(View convertView, ViewGroup parent) {
			int layoutId = R.id.list_header;
			// A recycled view is reused as a header only if its id is list_header; any other view
			// is replaced by a freshly inflated section_header.
			if (convertView == null || convertView.getId() != layoutId) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.section_header, parent, false);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}

			TextView name = convertView.findViewById(R.id.headerTitle);
			name.setText(getHeaderText());

			return convertView;
		}

		@Override
		public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
			// ListView only passes back views of the same view type, so a non-null convertView
			// here is an earlier item row and can be refilled.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.org_picker_item, parent, false);
			}

			JSONObject item = getItem(position);
			if (item != null) {
				TextView text = convertView.findViewById(R.id.orgItemTitle);
				text.setText(item.optString("name"));

				text = convertView.findViewById(R.id.orgItemSubTitle);
				text.setText(item.optString("description"));

				FSImageView imageView = convertView.findViewById(R.id.orgItemImage);
				imageView.setImageURI(Uri.parse(item.optString("smallImageUrl")), 0);
			}

			return convertView;
		}
	}

	/**
	 * Each section takes getCount()+1 rows: its header, then its items. Every position method
	 * walks the sections, subtracting count+1 until the position falls inside one. With counts 1
	 * and 3, row 0 is header A, row 1 is A's item 0, row 2 is header B, and rows 3 to 5 are B's
	 * items 0 to 2. For row 3, 3-2=1 gives B's item 0.
	 */
	public static class GroupedListAdapter extends BaseAdapter {

		private final Integer GROUP_HEADER_TYPE = 0;
		private final Integer GROUP_ITEM_TYPE = 1;

		private final ArrayList<GroupAdapter<?>> groups;

		public GroupedListAdapter() {
			groups = new ArrayList<>();
		}

		public void addSection(GroupAdapter<?> group) {
			groups.add(group);
		}

		@Override
		public int getViewTypeCount() {
			// One more than the sum of the sections' type counts. With ArrayAdapter's single type
			// per section, n sections give n+1, so the 0 and 1 returned by getItemViewType stay in
			// range.
			int res = 1;
			for (GroupAdapter<?> g : groups)
				res += g.getViewTypeCount();
			return res;
		}

		@Override
		public int getItemViewType(int position) {
			for (GroupAdapter<?> g : groups) {
				int count = g.getCount();
				if (position == 0)
					return GROUP_HEADER_TYPE;
				if (position <= count)
					return GROUP_ITEM_TYPE;
				position -= (count + 1);
			}

			// A position past the last row gets IGNORE_ITEM_VIEW_TYPE, so ListView will not
			// recycle a view for it.
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public long getItemId(int position) {
			return position;//In effect we don't need this at all
		}

		@Override
		public int getCount() {
			int count = 0;
			for (GroupAdapter<?> g : groups)
				count += g.getCount() + 1;
			return count;
		}

		@Override
		public Object getItem(int position) {
			for (GroupAdapter<?> g : groups) {
				int count = g.getCount();
				if (position == 0)
					return g.getHeaderText();
				if (position <= count)
					return g.getItem(position - 1);
				position -= (count + 1);
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			for (GroupAdapter<?> g : groups) {
				int count = g.getCount();
				if (position == 0) {
					View v = g.getHeaderView(convertView, parent);
					v.setTag(GROUP_HEADER_TYPE);
					return v;
				}
				if (position <= count) {
					View v = g.getView(position - 1, convertView, parent);
					v.setTag(GROUP_ITEM_TYPE);
					return v;
				}
				position -= (count + 1);
			}
			return null;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows are never enabled. For item rows, the owning section's isEnabled
			// decides, and the group lookups run only for those rows.
			return getItemViewType(position) != GROUP_HEADER_TYPE &&
					groups.get(getItemGroupIndex(position)).isEnabled(getItemIndexInGroup(position));
		}

		public int getItemGroupIndex(int position) {
			int idx = 0;
			for (GroupAdapter<?> g : groups) {
				int count = g.getCount();
				// A section's header counts as inside it here, so a header row maps to its own
				// section; a position past the end gives -1.
				if (position <= count)
					return idx;
				position -= (count + 1);
				idx++;
			}
			return -1;
		}

		public int getItemIndexInGroup(int position) {
			for (GroupAdapter<?> g : groups) {
				int count = g.getCount();
				// The result is the 0-based index inside the section; a header row gives -1.
				if (position <= count)
					return position - 1;
				position -= (count + 1);
			}
			return -1;
		}
	}

	private abstract static class GroupAdapter<T> extends ArrayAdapter<T> {
		private String headerText;

		public GroupAdapter(Context context, int textViewResourceId, List<T> objects) {
			super(context, textViewResourceId, objects);
		}

		public void setHeaderText(String s) {
			headerText = s;
		}

		public String getHeaderText() {
			return headerText;
		}

		public abstract View getHeaderView(View convertView, ViewGroup parent);
	}
}
