package dolly;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A ativação, uma vez por pendrive. O código do pendrive sai do número de série do disco de onde
 * o programa roda; quem vende devolve os 12 números que combinam com esse código, e a ativação
 * fica gravada no próprio pendrive, ao lado do programa.
 */
public final class Licenca {

    private static final String ARQUIVO = "dolly.licenca";
    /** Letras e algarismos que não se confundem ao serem lidos pelo telefone. */
    private static final String SIMBOLOS = "ACDEFHJKMNPRTUVWXY345679";
    private static final byte[] CHAVE = "Lanifex/Dolly/ativacao/1".getBytes(StandardCharsets.UTF_8);

    private Licenca() { }

    /** O código deste pendrive em dois grupos de quatro, ou null quando o número de série não pôde ser lido. */
    public static String codigoDoPendrive() {
        String serie = Sistema.propriedadeDoDiscoDoApp("SerialNumber");
        if (serie == null || serie.isBlank()) return null;
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(serie.trim().toUpperCase().getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            return null;
        }
        StringBuilder codigo = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) codigo.append('-');
            codigo.append(SIMBOLOS.charAt((h[i] & 0xFF) % SIMBOLOS.length()));
        }
        return codigo.toString();
    }

    /** null quando os números são deste pendrive e a ativação foi gravada; senão, o recado para a tela. */
    public static String salvar(String numeros, String nome) {
        String n = numeros.replaceAll("[\\s-]", "");
        if (!n.matches("\\d{12}")) return "Digite os 12 números que você recebeu.";
        String codigo = codigoDoPendrive();
        if (codigo == null) return "Não consegui ler este pendrive. Tente outra porta USB.";
        if (!combinam(codigo, n)) return "Esses números não são deste pendrive. Confira e digite de novo.";
        try {
            Files.write(arquivo().toPath(), List.of(n, nome.trim()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Não consegui gravar no pendrive. Veja se ele não está travado.";
        }
        return null;
    }

    /** Verdadeiro só quando a ativação gravada no pendrive combina com o código deste pendrive. */
    public static boolean ativado() {
        File f = arquivo();
        if (!f.isFile()) return false;
        try {
            List<String> linhas = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
            String codigo = codigoDoPendrive();
            return !linhas.isEmpty() && codigo != null && combinam(codigo, linhas.get(0).trim());
        } catch (IOException e) {
            return false;
        }
    }

    private static File arquivo() {
        return new File(Sistema.pastaDoApp(), ARQUIVO);
    }

    /** Os 12 números são um resumo com chave do código, feito do lado de quem vende. */
    private static boolean combinam(String codigo, String numeros) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(CHAVE, "HmacSHA256"));
            byte[] h = mac.doFinal(codigo.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xFF);
            String esperado = String.format("%012d", Long.remainderUnsigned(v, 1_000_000_000_000L));
            return MessageDigest.isEqual(esperado.getBytes(StandardCharsets.US_ASCII),
                    numeros.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
