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
 * Check list rows that also show the first serial number of the item.
 */
public class PolozkyKontrolaAdapter extends ArrayAdapter<PolozkaRec> {
    public PolozkyKontrolaAdapter(Context context, ArrayList<PolozkaRec> records) {
        super(context, 0, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Získej položku
        PolozkaRec rec = getItem(position);
        // Proveď inflating - kreslící prvky a definice pozic
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.pol_kontrola_row, parent, false);
        }
        // Najdi TextView
        TextView name = convertView.findViewById(R.id.naz_pol);
        TextView code = convertView.findViewById(R.id.ide_pol);
        TextView mno = convertView.findViewById(R.id.mno);
        TextView vyrCisl = convertView.findViewById(R.id.ide_vyrcisl);

        // Ukaž hodnoty do kontrolek
        name.setText(rec.NazPol);
        code.setText(rec.IdePol);
        // Cleared for an item without serial numbers, so that a recycled row keeps none of an
        // earlier item.
        if (rec.VyrCisl != null && rec.VyrCisl.size() > 0)
            vyrCisl.setText(rec.VyrCisl.get(0).IdeVyrCisl);
        else
            vyrCisl.setText("");
        // Shows MnoPol, not the sum of serial-number quantities.
        DecimalFormat df = new DecimalFormat("0.#");
        mno.setText(rec.MnoPol != null ? df.format(rec.MnoPol) : "");
        // Vrať kontrolu pro ListView
        return convertView;
    }
}
