/*
 * Shows each account in the list as one text row. The label comes from the account's getLabel,
 * using the showFull flag chosen at construction. Rows are read by position from the list given to
 * the constructor, and a recycled row view is reused when one is passed in.
 */
package daltevel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.valsaro.miandroigo.R;

/**
 * Presenta una lista de nombres de cuenta (cuentas de usuario)
 */
public class AccountListAdapter extends ArrayAdapter<Account> {

    private List<Account> accounts = null;
    private boolean showFull = false;

    public AccountListAdapter(Context context, int textViewResourceId,
            List<Account> objects, boolean showFull) {
        super(context, textViewResourceId, objects);
        this.accounts = objects;
        this.showFull = showFull;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.account_list_row, null);
        }
        TextView label = (TextView) v.findViewById(R.id.account_username);
        // Only the label text is set, so reusing a row from another position needs no other reset.
        label.setText(accounts.get(position).getLabel(showFull));
        return v;
    }
}
