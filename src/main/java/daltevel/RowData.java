package daltevel;

/**
 * Datos de una fila de lista: sus vistas y los textos que muestra.
 */
public class RowData {

    /**
     * Row views that go with the texts below.
     */
    public ListRowViews view;
    public String title;
    public String subtitle;
    public String detail;
}
