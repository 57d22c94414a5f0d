/*
 * Supplies ListView rows in the pol_skl_row layout with name, code, IdeZak and IdeObjDod. The
 * quantity comes from getTotalMno, so items with serial entries show the sum of those entries'
 * quantities.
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

public class PolozkySklAdapter extends ArrayAdapter<PolozkaRec> {
    /**
     * One formatter is shared by all instances. It keeps up to four decimals and drops the leading
     * zero, e.g. 12.34567 shows as 12.3457 and 0.5 as .5.
     */
    public static final DecimalFormat df = new DecimalFormat("#.####");

    public PolozkySklAdapter(Context context, ArrayList<PolozkaRec> records) {
        super(context, 0, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Získej položku
        PolozkaRec rec = getItem(position);
        // Proveď inflating - kreslící prvky a definice pozic
        if (convertView == null) {
            // A new row is inflated only when the ListView has none to recycle; each field is
            // overwritten below, so a reused row shows nothing from its earlier item.
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.pol_skl_row, parent, false);
        }
        // Najdi TextView
        TextView name = convertView.findViewById(R.id.naz_pol);
        TextView code = convertView.findViewById(R.id.ide_pol);
        TextView mno = convertView.findViewById(R.id.mno);
        TextView ideZak = convertView.findViewById(R.id.ide_zak);
        TextView ideObjDod = convertView.findViewById(R.id.ide_objdod);
        // Ukaž hodnoty do kontrolek
        name.setText(rec.NazPol);
        code.setText(rec.IdePol);
        ideZak.setText(rec.IdeZak);
        ideObjDod.setText(rec.IdeObjDod);
        // Shows getTotalMno rather than MnoPol, so an item with serial entries of 2.0 and 3.5
        // displays 5.5, whatever its own MnoPol is.
        mno.setText(df.format(rec.getTotalMno()));
        // Vrať kontrolu pro ListView
        return convertView;
    }
}
