/*
 * Binds a list of Cuentos into RecyclerView rows built from plantilla_masleidos, showing each
 * title in Oswald Light and loading each image with Glide. Each holder constructor reloads the
 * class-wide typeface, so it is already set when a row is bound. A tap builds an Intent for
 * CuentoActivity with the story id under "idCuento" and passes it to the listener. The listener
 * decides whether to start it, and with no listener a tap has no effect.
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

public class RecientesAdapter extends RecyclerView.Adapter<RecientesAdapter.BookViewHolder> {

    List<Cuentos> cuentos;
    OnItemClickListener listenerIntersticial;


    public interface OnItemClickListener {
        void onItemClick(Intent intent);
    }


    public RecientesAdapter(List<Cuentos> cuentos, OnItemClickListener listener) {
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
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plantilla_masleidos, parent, false);

        return new BookViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder bookViewHolder, int i) {
        // Taken from the holder rather than the parameter i. The click handler keeps this value,
        // so the Intent uses the story bound now.
        final int position = bookViewHolder.getAdapterPosition();

        bookViewHolder.tvTitulo.setTypeface(Oswald_Light);
        bookViewHolder.tvTitulo.setText(cuentos.get(position).nombre);

        // Glide shows the loading drawable while fetching and the error drawable if the load
        // fails. override(Target.SIZE_ORIGINAL) asks for the image at its own size rather than the
        // view's size.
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
                // The list position picks the story, but the extra carries its id field.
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
     * Shared by all instances of this class and rewritten by every holder constructor.
     */
    static Typeface Oswald_Light;


    public static class BookViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitulo;
        ImageView ivImagen;
        /**
         * Holds the same view that was passed to super, and the click code reads the root view
         * through this field.
         */
        View itemView;

        BookViewHolder(View itemView) {
            super(itemView);
            ivImagen = itemView.findViewById(R.id.ivImagen);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            this.itemView = itemView;
            Oswald_Light = Typeface.createFromAsset(itemView.getContext().getAssets(), "fuentes/Oswald-Light.ttf");


        }
    }
}
