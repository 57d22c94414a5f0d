/*
 * Supplies ListView rows for PolozkaRec items in the pol_obj_row layout, showing name, code,
 * IdeZak and the item's own quantity MnoPol.
 */
package cz.belterex.wakscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PolozkyObjAdapter extends ArrayAdapter<PolozkaRec> {
    public PolozkyObjAdapter(Context context, ArrayList<PolozkaRec> records) {
        super(context, 0, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Získej položku
        PolozkaRec rec = getItem(position);
        // Proveď inflating - kreslící prvky a definice pozic
        if (convertView == null) {
            // A new row is inflated only when the ListView has none to recycle, so every field
            // below must be set on each call.
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.pol_obj_row, parent, false);
        }
        // Najdi TextView
        TextView name = convertView.findViewById(R.id.naz_pol);
        TextView code = convertView.findViewById(R.id.ide_pol);
        TextView mno = convertView.findViewById(R.id.mno);
        TextView ideZak = convertView.findViewById(R.id.ide_zak);
        // Ukaž hodnoty do kontrolek
        name.setText(rec.NazPol);
        code.setText(rec.IdePol);
        // IdeZak is set even when it is empty, so a recycled row loses the previous item's value.
        ideZak.setText(rec.IdeZak);
        // Drops trailing zeros and keeps at most one decimal, e.g. 3.0 shows as 3 and 1.75 as 1.8;
        // a null quantity gives an empty field.
        DecimalFormat df = new DecimalFormat("0.#");
        mno.setText(rec.MnoPol != null ? df.format(rec.MnoPol) : "");
        // Vrať kontrolu pro ListView
        return convertView;
    }
}
