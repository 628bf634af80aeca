package helper;

/**
 * One order of a card on the orders screen: its number, the time since it was made and its status.
 */
public class itemRowOrderExpenditure {

    private int nr_pedido;
    private String time_elapsed;
    private String status;

    public int getNr_pedido() {
        return nr_pedido;
    }

    public void setNr_pedido(int nr_pedido) {
        this.nr_pedido = nr_pedido;
    }

    public String getTime_elapsed() {
        return time_elapsed;
    }

    public void setTime_elapsed(String time_elapsed) {
        this.time_elapsed = time_elapsed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
