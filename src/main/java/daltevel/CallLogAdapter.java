/*
 * Lists the records of a MonthCursor one row per position, plus an optional row that stands for
 * earlier months. getView reuses rows through a CallRowHolder tag and reads each record through
 * getItem, which moves the cursor and decodes the record with AccountRepository. It then sets
 * text, colours and icons from the record's type code. Contact names and photos come from static
 * ImageLoadTask caches, or from a new ImageLoadTask. close and getItem share the adapter lock, so
 * after close no read touches the cursor.
 */
package daltevel;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.valsaro.miandroigo.R;

/**
 * Este adapter sólo necesita leer los registros del MonthCursor que tiene
 * asignado. Se encarga también de implementar la fila que pide mostrar los
 * registros de meses anteriores, y de evitar acceso a los registros fuera de
 * rango.
 */

public class CallLogAdapter extends BaseAdapter {

    private Context context;
    private MonthCursor source;
    private LayoutInflater inflater;
    /**
     * Both price colours are read once; getView switches between them per row, because a recycled
     * row may still carry red.
     */
    private int normalColor = 0;
    private int redColor = 0;
    /**
     * Set by close and checked by getItem under the same lock, so no cursor read starts after the
     * cursor is closed.
     */
    private boolean closed = false;

    public CallLogAdapter(Context context, MonthCursor source) {
        this.context = context;
        this.source = source;
        inflater = LayoutInflater.from(context);
        normalColor = context.getResources().getColor(
                android.R.color.secondary_text_dark);
        redColor = context.getResources().getColor(R.color.consumption_red);
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    public synchronized void close() {
        closed = true;
        if (source != null) {
            source.getCursor().close();
        }
    }

    /**
     * Returns null for the extra row and after close; otherwise it moves the single shared cursor
     * to the position and builds a DetailedCall from that record.
     */
    @Override
    public synchronized Object getItem(int position) {
        DetailedCall result = null;
        if (!closed) {
            if (position != source.getExtraRow()) {
                source.moveTo(position);
                result = AccountRepository.readEntryFromCursor(context,
                        source.getCursor());
            }
        }
        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        CallRowHolder holder;
        // A new row looks up its child views once and stores them as its tag; a recycled row takes
        // them back from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.calls_row, viewGroup, false);
            holder = new CallRowHolder();
            holder.contactIcon = (ImageView) convertView.findViewById(R.id.call_icon);
            holder.typeIcon = (ImageView) convertView
                    .findViewById(R.id.call_icon_mini);
            holder.carrierIcon = (ImageView) convertView
                    .findViewById(R.id.call_icon_mini2);
            holder.date = (TextView) convertView.findViewById(R.id.call_date);
            holder.phone = (TextView) convertView.findViewById(R.id.call_phone);
            holder.price = (TextView) convertView.findViewById(R.id.call_price);
            holder.type = (TextView) convertView.findViewById(R.id.call_type);
            holder.timer = convertView.findViewById(R.id.call_timer);
            holder.upperLine = convertView.findViewById(R.id.call_upper_line);
            convertView.setTag(holder);
        } else {
            holder = (CallRowHolder) convertView.getTag();
        }
        // Every index but the extra-row index is a record; a null record leaves the row untouched.
        if (i != source.getExtraRow()) {
            DetailedCall t = (DetailedCall) getItem(i);
            if (t != null) {
                if (holder.date != null) {
                    String dateStr = DateFormats.formatTime(t.getTimestamp());
                    holder.date.setText(dateStr);
                }
                if (holder.phone != null) {
                    holder.phone.setText(t.getPhoneNumber());
                }
                if (holder.price != null) {
                    holder.price.setText(EuroFormat.formatEuro(t.getPrice()));
                }
                holder.price.setTextColor(normalColor);
                if (holder.type != null) {
                    int flags = t.getType();
                    // Types with the lowest bit set, such as 1, 257, 513 or 1025, show the timer
                    // and their duration as type text; of these only 513 turns the price red.
                    if ((flags & 1) == 1) {
                        holder.timer.setVisibility(View.VISIBLE);
                        holder.type.setText(formatDuration(t.getLength().intValue()));
                        if (flags == 513) {
                            holder.price.setTextColor(redColor);
                        }
                    } else {
                        holder.timer.setVisibility(View.GONE);
                        // Other types get a fixed label: 2 reads SMS, 4 reads MMS and 514 reads
                        // SMS Premium, red only when its price is above zero; other values set no
                        // type text.
                        switch (flags) {
                        case 2:
                            holder.type.setText("SMS");
                            break;
                        case 4:
                            holder.type.setText("MMS");
                            break;
                        case 514:
                            if (t.getPrice() > 0) {
                                holder.price.setTextColor(redColor);
                            } else {
                                holder.price.setTextColor(normalColor);
                            }
                            holder.type.setText("SMS Premium");
                            break;
                        default:
                            break;
                        }
                    }
                }
                // The small icon follows the same codes: 513, 257 and 1025 have their own call
                // icons, other timed types the plain one, and untimed types besides 2, 514 and 4 a
                // contact card.
                if (holder.typeIcon != null) {
                    if ((t.getType() & 1) == 1) {
                        if (t.getType() == 513) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_call_p);
                        } else if (t.getType() == 257) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_call_fr);
                        } else if (t.getType() == 1025) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_call_free);
                        } else {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_call);
                        }
                    } else {
                        if (t.getType() == 2) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_sms);
                        } else if (t.getType() == 514) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_sms_p);
                        } else if (t.getType() == 4) {
                            holder.typeIcon.setImageResource(R.mipmap.ic_type_mms);
                        } else {
                            holder.typeIcon.setImageResource(android.R.drawable.sym_contact_card);
                        }
                    }
                }
                // The carrier badge shows only when the lower-cased carrier name starts with a
                // fixed prefix, and is hidden otherwise so a recycled row drops it.
                if (holder.carrierIcon != null
                        && t.getCarrier().toLowerCase().startsWith("yoigo")) {
                    holder.carrierIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.carrierIcon.setVisibility(View.GONE);
                }
                // Lanza la carga del icono del contacto
                if (t.getPhoneNumber().length() > 0) {
                    holder.contactIcon.setTag(t.getPhoneNumber());
                    // titles and images are static maps keyed by number; a present key means a
                    // lookup already ran, and a null value falls back to the raw number or the
                    // default face.
                    if (ImageLoadTask.titles.containsKey(t.getPhoneNumber())) {
                        String title = ImageLoadTask.titles.get(t
                                .getPhoneNumber());
                        String image = ImageLoadTask.images.get(t
                                .getPhoneNumber());
                        if (title != null) {
                            holder.phone.setText(title);
                        } else {
                            holder.phone.setText(t.getPhoneNumber());
                        }
                        if (image != null) {
                            if (holder.contactIcon.getDrawable() != null) {
                                holder.contactIcon.setImageBitmap(null);
                            }
                            holder.contactIcon.setImageURI(Uri.parse(image));
                        } else {
                            holder.contactIcon.setImageResource(R.mipmap.contact_face);
                        }
                    } else {
                        // The default face shows until the background lookup, which receives both
                        // the number and the holder, finishes.
                        holder.contactIcon.setImageResource(R.mipmap.contact_face);
                        new ImageLoadTask(context).execute(t.getPhoneNumber(),
                                holder);
                    }
                } else {
                    holder.contactIcon.setImageResource(R.mipmap.contact_face);
                }
                // Configuramos el aspecto general
                convertView.setEnabled(true);
                convertView.setBackgroundColor(context.getResources().getColor(
                        R.color.cardview_dark_background));
                // Views are made visible again because the extra-row branch hides them and its
                // view may be recycled for a record.
                holder.contactIcon.setVisibility(View.VISIBLE);
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.date.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);
                holder.type.setVisibility(View.VISIBLE);
                holder.upperLine.setVisibility(View.VISIBLE);
            }
        } else if (source.hasExtraRow()) {
            // The extra row is disabled, gets another background and shows only the
            // previous-months text; without hasExtraRow nothing is changed for that index.
            convertView.setEnabled(false);
            convertView.setBackgroundColor(context.getResources().getColor(
                    R.color.cardview_shadow_start_color));
            holder.timer.setVisibility(View.GONE);
            holder.contactIcon.setVisibility(View.GONE);
            holder.typeIcon.setVisibility(View.GONE);
            holder.carrierIcon.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
            holder.type.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);
            holder.phone.setText(R.string.call_previousmonths);
            holder.upperLine.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Formats seconds as mm:ss with a leading hh: from one hour on; for 3725, seg is 5, min is
     * (3720 % 3600) / 60 = 2 and the remaining 3600 gives 1 hour, so 01:02:05, while 125 gives
     * 02:05.
     */
    private String formatDuration(int length) {
        String result = "";
        int seg = length % 60;
        result = twoDigits(seg) + result;
        int min = ((length - seg) % 3600) / 60;
        result = twoDigits(min) + ":" + result;
        // seg now holds the whole-hour part in seconds, a multiple of 3600.
        seg = (length - seg - min * 60);
        if (length >= 3600) {
            result = twoDigits(seg / 3600) + ":" + result;
        }
        return result;
    }

    /**
     * Pads to at least two digits; 100 or more prints in full.
     */
    private String twoDigits(int aux) {
        return String.format("%02d", aux);
    }
}
