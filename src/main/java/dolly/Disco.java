package dolly;

/** Um disco físico do computador, como o Windows o descreve. */
public class Disco {

    private static final long GB = 1024L * 1024 * 1024;

    public final int numero;
    public final long bytes;
    public final String modelo;
    /** O barramento: USB, SATA, NVMe... */
    public final String conexao;
    /** Verdadeiro para o disco de onde o Windows roda. */
    public final boolean sistema;
    /** O estilo de partição: GPT, MBR ou outro texto quando desconhecido (RAW). */
    public final String estilo;

    public Disco(int numero, long bytes, String modelo, String conexao, boolean sistema, String estilo) {
        this.numero = numero;
        this.bytes = bytes;
        this.modelo = modelo;
        this.conexao = conexao;
        this.sistema = sistema;
        this.estilo = estilo;
    }

    public boolean ehUSB() { return "USB".equalsIgnoreCase(conexao); }

    /**
     * O tamanho em GB de 1024, arredondado para baixo como os limites de Dolly.java, ou em TB
     * com uma casa a partir de 1000 GB.
     */
    public String tamanhoAmigavel() {
        long gb = bytes / GB;
        if (gb < 1000) return gb + " GB";
        long decimos = gb * 10 / 1024;
        return (decimos / 10) + "," + (decimos % 10) + " TB";
    }
}
