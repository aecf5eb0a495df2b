/*
 * Shows a list of Cuentos as RecyclerView cards, each with its name in Oswald Light and its image
 * set from a resource id. Holders are created before they are bound, so the constructor loads the
 * shared static typeface before onBindViewHolder applies it. A tap does not open the story: it
 * builds an Intent for CuentoActivity carrying the story id and gives it to the listener passed to
 * the constructor.
 */
package ivr.cuentosparadormir.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ivr.cuentosparadormir.CuentoActivity;
import ivr.cuentosparadormir.R;
import ivr.cuentosparadormir.modelos.Cuentos;

import java.util.List;

public class CuentosAdapter extends RecyclerView.Adapter<CuentosAdapter.BookViewHolder> {
    List<Cuentos> cuentos;
    /**
     * Receives every Intent built on a tap; it may be null.
     */
    OnItemClickListener listenerIntersticial;

    public interface OnItemClickListener {
        void onItemClick(Intent intent);
    }

    public CuentosAdapter(List<Cuentos> cuentos, OnItemClickListener listener) {
        this.cuentos = cuentos;
        this.listenerIntersticial = listener;
    }

    @Override
    public int getItemCount() {
        return cuentos.size();
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plantilla_cuentos, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CuentosAdapter.BookViewHolder bookViewHolder, int i) {
        // Read from the holder instead of using the parameter i. The value is then kept for the
        // click handler below, so a tap reports the item bound at this moment.
        final int adapterPosition = bookViewHolder.getAdapterPosition();
        bookViewHolder.tvNombreCuento.setText(cuentos.get(adapterPosition).nombre);
        // The image field is used directly as a drawable resource id, with no loading library.
        bookViewHolder.ivImagen.setImageResource(cuentos.get(adapterPosition).imagen);
        bookViewHolder.tvNombreCuento.setTypeface(Oswald_Light);
        bookViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(bookViewHolder.itemView.getContext(), CuentoActivity.class);
                // The extra is keyed "idCuento" and holds the story's id field, not its list
                // position.
                intent.putExtra("idCuento", cuentos.get(adapterPosition).id);
                // With a null listener the tap does nothing, since the activity is never started
                // here.
                if (listenerIntersticial != null) {
                    listenerIntersticial.onItemClick(intent);
                }

            }
        });
    }


    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    /**
     * One typeface for the whole class, shared by every CuentosAdapter instance. It stays null
     * until the first holder is constructed.
     */
    static Typeface Oswald_Light;


    public static class BookViewHolder extends RecyclerView.ViewHolder {
        CardView cvCuentos;
        TextView tvNombreCuento;
        ImageView ivImagen;

        BookViewHolder(View itemView) {
            super(itemView);
            cvCuentos = itemView.findViewById(R.id.cvCuentos);
            tvNombreCuento = itemView.findViewById(R.id.tvNombreCuento);
            ivImagen = itemView.findViewById(R.id.ivImagen);
            // The typeface is reloaded from the asset on every holder creation and overwrites the
            // shared static field.
            Oswald_Light = Typeface.createFromAsset(itemView.getContext().getAssets(), "fuentes/Oswald-Light.ttf");
        }
    }
}
