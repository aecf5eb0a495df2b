package ivr.cuentosparadormir.modelos;

/**
 * One story in any of the lists. The three values are copied from ListaCuentos at the same index.
 */
public class Cuentos {
    /**
     * The ListaCuentos index as text. It travels as the "idCuento" extra, and CuentoActivity parses
     * it back with Integer.parseInt.
     */
    public String id;
    public String nombre;
    /**
     * A drawable resource id, not a URL.
     */
    public int imagen;

    public Cuentos(String id, String nombre, int imagen) {
        this.id = id;
        this.nombre = nombre;
        this.imagen = imagen;
    }
}
