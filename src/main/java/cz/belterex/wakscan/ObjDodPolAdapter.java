/*
 * Binds each WsType.ObjDodPolItem to an objdodpol_row view, showing its two identifiers and the
 * quantities mnoPoz, mnoDod and mnoRoz as text. The resource id 0 given to the superclass goes
 * unused because getView inflates the row layout itself.
 */
package cz.belterex.wakscan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ObjDodPolAdapter extends ArrayAdapter<WsType.ObjDodPolItem> {

    public ObjDodPolAdapter(Context context, ArrayList<WsType.ObjDodPolItem> objDodPolList) {
        super(context, 0, objDodPolList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        WsType.ObjDodPolItem objDodPolItem = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled convertView is only rebound, never reinflated, and all five fields are
            // set on each call, so nothing from its previous item is left showing.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.objdodpol_row, parent, false);
        }
        TextView textIdeObjDod = convertView.findViewById(R.id.ideObjDod);
        textIdeObjDod.setText(objDodPolItem.ideObjDod);
        TextView textIdeZak = convertView.findViewById(R.id.ideZak);
        textIdeZak.setText(objDodPolItem.ideZak);
        TextView textMnoPoz = convertView.findViewById(R.id.mnoPoz);
        textMnoPoz.setText(String.valueOf(objDodPolItem.mnoPoz));
        TextView textMnoDod = convertView.findViewById(R.id.mnoDod);
        textMnoDod.setText(String.valueOf(objDodPolItem.mnoDod));
        TextView textMnoRoz = convertView.findViewById(R.id.mnoRoz);
        textMnoRoz.setText(String.valueOf(objDodPolItem.mnoRoz));
        return convertView;
    }

}
