package cz.belterex.wakscan;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OrgAdapter extends ArrayAdapter<WsType.OrgItem> {

  public OrgAdapter(Context context, ArrayList<WsType.OrgItem> orgItems) {
    super(context, 0, orgItems);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Get the data item for this position
    WsType.OrgItem orgItem = getItem(position);

    // Check if an existing view is being reused, otherwise inflate the view
    if (convertView == null) {
      convertView = LayoutInflater.from(getContext()).inflate(R.layout.org_row, parent, false);
    }

    // Lookup view for data population
    TextView oneOrgView = convertView.findViewById(R.id.one_org);

    // Missing parts are left out of the row; a missing name is replaced by a placeholder so the
    // row is never blank.
    String results = orgItem.nazOrg;

    if (TextUtils.isEmpty(results)) {
      results = "_Název org. neuveden";
    }
    if (!TextUtils.isEmpty(orgItem.ideOrg)) {
      // e.g. name "Alfa", code "A1", IČO "123" gives "Alfa (A1), IČO: 123".
      results = results +
          " (" + orgItem.ideOrg + ")";
    }
    if (!TextUtils.isEmpty(orgItem.iCO)) {
      results = results +
          ", IČO: " + orgItem.iCO;
    }


    oneOrgView.setText(results);

    // Return the completed view to render on screen
    return convertView;
  }
}
