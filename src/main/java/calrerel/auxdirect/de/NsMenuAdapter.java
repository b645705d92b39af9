package calrerel.auxdirect.de;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Adapter of the drawer menu. Rows appear in the order they are added, so a header added first
 * sits at position 0, followed by the items with their icons and titles.
 */
public class NsMenuAdapter extends ArrayAdapter<NsMenuItemModel> {

    public NsMenuAdapter(Context context) {
        super(context, 0);
    }

    public void addHeader(int title) {
        NsMenuItemModel header = new NsMenuItemModel(title, 0);
        header.isHeader = true;
        add(header);
    }

    public void addItem(NsMenuItemModel item) {
        add(item);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isHeader ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NsMenuItemModel item = getItem(position);
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(item.isHeader ? R.layout.ns_menu_header : R.layout.ns_menu_row, parent, false);
        }
        ((TextView) view.findViewById(R.id.menurow_title)).setText(item.title);
        if (!item.isHeader) {
            ((ImageView) view.findViewById(R.id.menurow_icon)).setImageResource(item.iconRes);
        }
        return view;
    }
}
