/*
 * Shows one cena_row per WsType.MnoOdb, with the minimum quantity, two prices and a promotion
 * marker. When akce is set, cenPolBAkc and cenPolDAkc fill the price cells and the marker reads
 * Ano. Otherwise cenPolB and cenPolD are used and the marker stays empty.
 */
package cz.belterex.wakscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CenyAdapter extends ArrayAdapter<WsType.MnoOdb> {

    public CenyAdapter(Context context, ArrayList<WsType.MnoOdb> list) {
        // The resource id 0 goes unused, because getView inflates cena_row itself.
        super(context, 0, list);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WsType.MnoOdb item = getItem(position);

        // Rows are recycled, so every cell below is set on each call and nothing stale remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cena_row, parent, false);
        }

        // Lookup view for data population
        TextView mnoOdText = convertView.findViewById(R.id.mn_od);
        TextView cBezText = convertView.findViewById(R.id.bez_dph);
        TextView cDphText = convertView.findViewById(R.id.s_dph);
        TextView cAkceText = convertView.findViewById(R.id.akce);

        // A null minimum quantity gives an empty cell, so a recycled row keeps no value of another
        // item.
        if (item.mnoOdbMjMin != null) {
            // Uses default-locale formatting, so 1.5 shows as 1.5000 or 1,5000 depending on the
            // device.
            String s = String.format("%.4f", item.mnoOdbMjMin);
            mnoOdText.setText(s);
        } else {
            mnoOdText.setText("");
        }

        // Null prices stay as empty strings rather than showing text such as null.
        String c1 = "";
        String c2 = "";
        String akce = "";

        if (item.akce) {
            if (item.cenPolBAkc != null) c1 = String.format("%.2f", item.cenPolBAkc);

            if (item.cenPolDAkc != null) c2 = String.format("%.2f", item.cenPolDAkc);

            akce = "Ano";
        }
        else
        {
            if (item.cenPolB != null) c1 = String.format("%.2f", item.cenPolB);

            if (item.cenPolD != null) c2 = String.format("%.2f", item.cenPolD);
        }

        cBezText.setText(c1);
        cDphText.setText(c2);
        cAkceText.setText(akce);

        // Return the completed view to render on screen
        return convertView;
    }

}
