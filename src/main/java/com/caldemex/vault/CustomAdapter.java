/*
 * Shows each string of an ArrayAdapter as a row from the custom_adapter layout, with the string as
 * its title and a letter icon picked from the string's first character. Rows are inflated fresh on
 * every getView call. MainActivity fills the adapter with account names or with a placeholder
 * message.
 */
package com.caldemex.vault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomAdapter extends ArrayAdapter<String> {

    /**
     * Held so getView can look up the layout inflater service.
     */
    public Context context;
    
    /**
     * The resource id goes to ArrayAdapter, but getView below always inflates
     * R.layout.custom_adapter itself, so the row layout comes from getView and not from this
     * argument.
     */
    public CustomAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;        
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String text = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The recycled view passed in is ignored and a new row is inflated each time, so every row
        // is built from scratch. Inflating with a null parent leaves the root's layout parameters
        // unapplied.
        view = inflater.inflate(R.layout.custom_adapter, null);
        TextView txtTitle = (TextView) view.findViewById(R.id.textViewCLV);
        txtTitle.setText(text);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewCLV);

        // The icon is chosen by the lowercased first character, so 'Mail' and 'mail' both give
        // ic_abc_m, and the string must hold at least one character for charAt(0). A first
        // character outside a to z, such as '1', matches no case, and the image view keeps
        // whatever the layout gives it.
        switch (Character.toLowerCase(text.charAt(0))) {
            case 'a':
                imageView.setImageResource(R.drawable.ic_abc_a);
                break;
            case 'b':
                imageView.setImageResource(R.drawable.ic_abc_b);
                break;
            case 'c':
                imageView.setImageResource(R.drawable.ic_abc_c);
                break;
            case 'd':
                imageView.setImageResource(R.drawable.ic_abc_d);
                break;
            case 'e':
                imageView.setImageResource(R.drawable.ic_abc_e);
                break;
            case 'f':
                imageView.setImageResource(R.drawable.ic_abc_f);
                break;
            case 'g':
                imageView.setImageResource(R.drawable.ic_abc_g);
                break;
            case 'h':
                imageView.setImageResource(R.drawable.ic_abc_h);
                break;
            case 'i':
                imageView.setImageResource(R.drawable.ic_abc_i);
                break;
            case 'j':
                imageView.setImageResource(R.drawable.ic_abc_j);
                break;
            case 'k':
                imageView.setImageResource(R.drawable.ic_abc_k);
                break;
            case 'l':
                imageView.setImageResource(R.drawable.ic_abc_l);
                break;
            case 'm':
                imageView.setImageResource(R.drawable.ic_abc_m);
                break;
            case 'n':
                imageView.setImageResource(R.drawable.ic_abc_n);
                break;
            case 'o':
                imageView.setImageResource(R.drawable.ic_abc_o);
                break;
            case 'p':
                imageView.setImageResource(R.drawable.ic_abc_p);
                break;
            case 'q':
                imageView.setImageResource(R.drawable.ic_abc_q);
                break;
            case 'r':
                imageView.setImageResource(R.drawable.ic_abc_r);
                break;
            case 's':
                imageView.setImageResource(R.drawable.ic_abc_s);
                break;
            case 't':
                imageView.setImageResource(R.drawable.ic_abc_t);
                break;
            case 'u':
                imageView.setImageResource(R.drawable.ic_abc_u);
                break;
            case 'v':
                imageView.setImageResource(R.drawable.ic_abc_v);
                break;
            case 'w':
                imageView.setImageResource(R.drawable.ic_abc_w);
                break;
            case 'x':
                imageView.setImageResource(R.drawable.ic_abc_x);
                break;
            case 'y':
                imageView.setImageResource(R.drawable.ic_abc_y);
                break;
            case 'z':
                imageView.setImageResource(R.drawable.ic_abc_z);
                break;
        }
        return view;
    }
}
