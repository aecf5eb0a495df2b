/*
 * Supplies pages to the auto image slider from the smarteist library, one page per Cuentos entry,
 * showing the title in Oswald Light and the image loaded by Glide. A tap on a page becomes an
 * Intent for CuentoActivity with the story id under "idCuento". That Intent goes to the listener
 * given at construction, which decides whether to start it.
 */
package ivr.cuentosparadormir.adapters;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.SliderViewAdapter;

import ivr.cuentosparadormir.CuentoActivity;
import ivr.cuentosparadormir.R;
import ivr.cuentosparadormir.modelos.Cuentos;

import java.util.List;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    List<Cuentos> cuentos;
    OnItemClickListener listenerIntersticial;


    public interface OnItemClickListener {
        void onItemClick(Intent intent);
    }

    public SliderAdapter(List<Cuentos> cuentos, OnItemClickListener listener) {
        this.cuentos = cuentos;
        this.listenerIntersticial = listener;
    }

    /**
     * The slider asks for this count rather than getItemCount, so there is one page per story.
     */
    @Override
    public int getCount() {
        return cuentos.size();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // Inflated with a null parent, so layout_ attributes on the template's root view are not
        // applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plantilla_slider, null);
        return new SliderAdapterVH(v);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, int position) {

        // Here the position parameter is used directly and captured by the click handler below.
        viewHolder.tvTitulo.setTypeface(Oswald_Light);
        viewHolder.tvTitulo.setText(cuentos.get(position).nombre);

        // No placeholder is set, so only a failed load shows the fallback, which is the error
        // drawable.
        Glide.
                with(viewHolder.itemView).
                load(cuentos.get(position).imagen).
                error(R.drawable.error).
                into(viewHolder.ivImagen);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(viewHolder.itemView.getContext(), CuentoActivity.class);
                intent.putExtra("idCuento", cuentos.get(position).id);
                if (listenerIntersticial != null) {
                    listenerIntersticial.onItemClick(intent);
                }

            }
        });
    }

    /**
     * Shared across the class and reloaded from the asset in each holder constructor, which runs
     * before the first bind.
     */
    static Typeface Oswald_Light;

    static class SliderAdapterVH extends SliderViewAdapter.ViewHolder {
        TextView tvTitulo;
        ImageView ivImagen;
        View itemView;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            ivImagen = itemView.findViewById(R.id.ivImagen);
            tvTitulo = itemView.findViewById(R.id.tvTitulo);
            this.itemView = itemView;
            Oswald_Light = Typeface.createFromAsset(itemView.getContext().getAssets(), "fuentes/Oswald-Light.ttf");

        }
    }


}
