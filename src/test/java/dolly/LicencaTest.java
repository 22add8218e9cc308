/*
 * Tests Licenca on a fake PC that is rebuilt before each test, with the activation file removed
 * before and after each test so no activation carries over. Tests edit the pendrive's serial
 * number in pc.txt through PcFalso.trocar, or blank it, between calls to see how the code and the
 * refusals change.
 */
package dolly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence's refusals and its not-activated state, on a fake PC. No valid numbers exist here. */
class LicencaTest {

    /**
     * The activation file in the app folder; the refusal tests check that it is never created.
     */
    private final File ativacao = new File(Sistema.pastaDoApp(), "dolly.licenca");

    @BeforeEach
    void pcNovo() throws Exception {
        PcFalso.novo();
        ativacao.delete();
    }

    @AfterEach
    void semAtivacao() {
        ativacao.delete();
    }

    @Test
    void oCodigoVemDoNumeroDeSerieDoPendrive() throws Exception {
        String codigo = Licenca.codigoDoPendrive();
        // The code must be two groups of four capital letters or digits joined by a hyphen, and it
        // is also the failure message.
        assertTrue(codigo.matches("[A-Z0-9]{4}-[A-Z0-9]{4}"), codigo);
        // The same serial number must give the same code on a second read.
        assertEquals(codigo, Licenca.codigoDoPendrive());
        PcFalso.trocar("| 4C530001230817", "| 4C530001230818");
        // Changing only the last digit of the serial is enough to give a different code.
        assertNotEquals(codigo, Licenca.codigoDoPendrive());
        PcFalso.trocar("| 4C530001230818", "| ");
        // With a blank serial number there is no code at all, so the result is null.
        assertNull(Licenca.codigoDoPendrive());
    }

    @Test
    void numerosErradosSaoRecusadosEONadaFicaAtivado() throws Exception {
        // Empty fields give the format message, and the next two malformed inputs must give
        // exactly the same text.
        String formato = Licenca.salvar("", "");
        assertEquals(formato, Licenca.salvar("1234-5678-901", ""));
        assertEquals(formato, Licenca.salvar("1234 5678 901a", ""));
        // Twelve digits split by a hyphen and a space give a different message from the format
        // one.
        String errados = Licenca.salvar("1234-5678 9012", "Loja");
        assertNotEquals(formato, errados);
        assertFalse(ativacao.exists());
        assertFalse(Licenca.ativado());
    }

    @Test
    void semNumeroDeSeriePendriveNaoPodeSerLido() throws Exception {
        // With the serial present, twelve plain digits are refused as wrong numbers.
        String errados = Licenca.salvar("123456789012", "");
        PcFalso.trocar("| 4C530001230817", "| ");
        // With a blank serial the same numbers give another message, so a missing serial is told
        // apart from wrong numbers.
        String semSerie = Licenca.salvar("123456789012", "");
        assertNotEquals(errados, semSerie);
        assertFalse(ativacao.exists());
    }

    @Test
    void umaAtivacaoQueNaoCombinaComOPendriveNaoAtiva() throws Exception {
        // Numbers and shop name on their own lines that do not match this pendrive's code must not
        // count as activated.
        Files.writeString(ativacao.toPath(), "123456789012\nLoja\n");
        assertFalse(Licenca.ativado());
    }
}
