package cz.belterex.wakscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Vyr Cisl adapter
 */
public class VyrCislAdapter extends ArrayAdapter<VyrCislRec> {
    public VyrCislAdapter(Context context, ArrayList<VyrCislRec> vyrCislList) {
        super(context, 0, vyrCislList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getConvertView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getConvertView(position, convertView, parent);
    }

    /**
     * Reuses a recycled row when one is passed in, otherwise inflates vyr_cisl_row; the same
     * layout serves the dropdown.
     */
    private View getConvertView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        VyrCislRec vyrCislRec = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.vyr_cisl_row, parent, false);
        }
        // Lookup view for data population
        TextView tvIdeVyrCisl = convertView.findViewById(R.id.ide_vyrcisl);
        TextView tvMnoPol= convertView.findViewById(R.id.mno);
        // Populate the data into the template view using the data object
        tvIdeVyrCisl.setText(vyrCislRec.IdeVyrCisl);
        //
        DecimalFormat df = new DecimalFormat("0.#");
        // A null quantity shows an empty cell instead of throwing.
        tvMnoPol.setText(vyrCislRec.MnoPol != null ? df.format(vyrCislRec.MnoPol) : "");
        // Return the completed view to render on screen
        return convertView;
    }
}
