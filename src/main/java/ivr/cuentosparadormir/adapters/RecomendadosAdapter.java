/*
 * Fills RecyclerView items from plantilla_coleccion with Cuentos, each titled in Oswald Light and
 * with an image loaded through Glide. The holder constructor sets the static typeface before
 * binding uses it. Tapping an item creates an Intent for CuentoActivity with the story id under
 * "idCuento". Opening it is left to the listener supplied at construction, and nothing happens
 * when that listener is null.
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
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import ivr.cuentosparadormir.CuentoActivity;
import ivr.cuentosparadormir.R;
import ivr.cuentosparadormir.modelos.Cuentos;

import java.util.List;

public class RecomendadosAdapter extends RecyclerView.Adapter<RecomendadosAdapter.BookViewHolder> {

    List<Cuentos> cuentos;
    OnItemClickListener listenerIntersticial;

    public interface OnItemClickListener {
        void onItemClick(Intent intent);
    }

    public RecomendadosAdapter(List<Cuentos> cuentos, OnItemClickListener listener) {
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plantilla_coleccion, parent, false);
        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder bookViewHolder, int i) {
        // getBindingAdapterPosition gives the position within this adapter even when it is nested
        // in a ConcatAdapter. The value is fixed here and reused when the item is tapped.
        final int position = bookViewHolder.getBindingAdapterPosition();
        bookViewHolder.tvTitulo.setTypeface(Oswald_Light);
        bookViewHolder.tvTitulo.setText(cuentos.get(position).nombre);

        // A loading drawable shows while the image loads and an error drawable shows on failure.
        // SIZE_ORIGINAL requests the image's own dimensions instead of the view's.
        Glide.
                with(bookViewHolder.itemView).
                load(cuentos.get(position).imagen).
                override(Target.SIZE_ORIGINAL).
                placeholder(R.drawable.loading).
                error(R.drawable.error).
                fitCenter().
                into(bookViewHolder.ivImagen);

        bookViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(bookViewHolder.itemView.getContext(), CuentoActivity.class);
                // The Intent carries the story's id, not its index in the list.
                intent.putExtra("idCuento", cuentos.get(position).id);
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
     * A single typeface shared by all RecomendadosAdapter instances, reassigned whenever a holder
     * is built.
     */
    static Typeface Oswald_Light;


    public static class BookViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo;
        ImageView ivImagen;
        View itemView;

        BookViewHolder(View itemView) {
            super(itemView);
            ivImagen = itemView.findViewById(R.id.ivImagen);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            // Keeps the root view passed to super so the click code can build its Intent from its
            // context.
            this.itemView = itemView;
            Oswald_Light = Typeface.createFromAsset(itemView.getContext().getAssets(), "fuentes/Oswald-Light.ttf");

        }
    }
}
