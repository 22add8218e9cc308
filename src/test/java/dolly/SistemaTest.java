/*
 * Tests Sistema's checks against the fake PC described by pc.txt, which is rebuilt before each
 * test, so the edits one test makes to pc.txt never reach another.
 */
package dolly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The start screen's checks, asked of the stand-ins for Windows on a fake PC. */
class SistemaTest {

    @BeforeEach
    void pcNovo() throws Exception {
        PcFalso.novo();
    }

    @Test
    void naInicializacaoTudoPassaNoPcDeExemplo() throws Exception {
        // ehAdmin is expected to be true only when the tests run as root.
        assertEquals("root".equals(System.getProperty("user.name")), Sistema.ehAdmin());
        List<Disco> discos = Sistema.listarDiscos();
        // The example PC has five disks, and disk 0 is the Windows disk.
        assertEquals(5, discos.size());
        Disco windows = discos.get(0);
        assertTrue(windows.sistema);
        assertEquals("Samsung SSD 870 EVO 250GB", windows.modelo);
        assertEquals("GPT", windows.estilo);
        assertTrue(discos.stream().skip(1).noneMatch(d -> d.sistema));
        assertTrue(Sistema.estiloConhecido(discos));
        // Disk 4 is expected because PcFalso.novo points drive E: at the app folder.
        assertEquals(4, Sistema.discoDoApp());
        long usado;
        // The expected space used on C: is the sum of the sizes of the regular files under
        // disco0/windows; the try closes the walk's stream.
        try (Stream<Path> arquivos = Files.walk(PcFalso.pasta("disco0/windows"))) {
            usado = arquivos.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        assertEquals(usado, Sistema.usadoNoC());
    }

    @Test
    void semDiscosOuSemEstiloConhecidoNaoDaParaContinuar() throws Exception {
        // A RAW style on the Windows disk is not a known style.
        PcFalso.trocar("| GPT | S6PENL0T902873K", "| RAW | S6PENL0T902873K");
        assertFalse(Sistema.estiloConhecido(Sistema.listarDiscos()));
        // Clearing the system flag leaves no Windows disk, which also fails the check.
        PcFalso.trocar("| sim |", "| não |");
        assertFalse(Sistema.estiloConhecido(Sistema.listarDiscos()), "no Windows disk at all");
        // A pc.txt holding only a drive letter line lists no disks.
        Files.writeString(PcFalso.pasta("pc.txt"), "letra | C | 0 | disco0/windows\n");
        assertTrue(Sistema.listarDiscos().isEmpty());
    }

    @Test
    void oProgramaForaDeQualquerDiscoNaoTemDisco() throws Exception {
        PcFalso.trocar("letra | E | 4 | " + Sistema.pastaDoApp(), "letra | E | 4 | disco4/pendrive");
        // Pointing E: back at disco4/pendrive leaves the app folder outside every disk, so the
        // result is -1.
        assertEquals(-1, Sistema.discoDoApp());
    }

    @Test
    void oTamanhoSaiEmGbDe1024ArredondadoParaBaixoOuEmTb() {
        // 500107862016 / 1024³ is about 465.76, which is cut down to 465 GB; one byte under 1000
        // GB stays 999 GB.
        assertEquals("465 GB", new Disco(1, 500107862016L, "", "USB", false, "MBR").tamanhoAmigavel());
        assertEquals("999 GB", new Disco(1, 1000L * 1024 * 1024 * 1024 - 1, "", "SATA", false, "GPT").tamanhoAmigavel());
        // 2000398934016 / 1024⁴ is about 1.819, shown as 1,8 TB with a decimal comma.
        assertEquals("1,8 TB", new Disco(1, 2000398934016L, "", "SATA", false, "GPT").tamanhoAmigavel());
    }
}
