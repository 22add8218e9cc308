package dolly;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The fake PC in target/pc that the stand-ins in stubs/ act on during the tests. */
final class PcFalso {

    static final Path PASTA = Path.of(System.getenv("PC_FALSO"));

    private PcFalso() { }

    /** A fresh copy of stubs/pc-exemplo, whose pendrive (E:) is the folder that holds the classes under test. */
    static void novo() throws Exception {
        for (String[] comando : new String[][] {{"rm", "-rf", PASTA.toString()}, {"cp", "-r", "stubs/pc-exemplo", PASTA.toString()}}) {
            if (new ProcessBuilder(comando).inheritIO().start().waitFor() != 0) throw new IOException(String.join(" ", comando));
        }
        trocar("letra | E | 4 | disco4/pendrive", "letra | E | 4 | " + Sistema.pastaDoApp());
    }

    /** Changes a line of the description pc.txt. */
    static void trocar(String linha, String nova) throws IOException {
        Path pc = PASTA.resolve("pc.txt");
        String texto = Files.readString(pc, StandardCharsets.UTF_8);
        if (!texto.contains(linha)) throw new IllegalArgumentException(linha);
        Files.writeString(pc, texto.replace(linha, nova), StandardCharsets.UTF_8);
    }

    static Path pasta(String caminho) {
        return PASTA.resolve(caminho);
    }
}
