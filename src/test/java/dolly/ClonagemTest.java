/*
 * Runs Clonagem end to end on the PC described by PcFalso, which is reset before each test. Each
 * test waits for terminou, then checks the files under PcFalso.pasta, the events the listener
 * recorded and the report at the returned path. Disks 1 and 2 are the targets, and every test
 * except the cancel test expects the snapshot gone at the end.
 */
package dolly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The copy through Clonagem and the stand-ins for Windows, on a fake PC. */
class ClonagemTest {

    /** What the progress screen would show, and how the copy ended. */
    private static class Tela implements Clonagem.Ouvinte {
        /**
         * Filled on the Swing thread through invokeLater and read by the test only after fim
         * completes, by which time every earlier posted event has run.
         */
        final List<String> eventos = new ArrayList<>();
        /**
         * Completes with "<ok> <resumo>", so tests check the outcome with startsWith("true ") or
         * compare the whole text.
         */
        final CompletableFuture<String> fim = new CompletableFuture<>();
        String log;
        /**
         * Produces entries such as "25% Copiando os arquivos C:\Users\Ana\Documents\".
         */
        public void progresso(int percentual, String tarefa, String pasta) { eventos.add(percentual + "% " + tarefa + " " + pasta); }
        public void trocouDeDisco(int numDisco, int posicao, int total) { eventos.add("HD " + posicao + " de " + total + ": " + numDisco); }
        public void terminou(boolean ok, String resumo, String caminhoLog) { log = caminhoLog; fim.complete(ok + " " + resumo); }
    }

    @BeforeEach
    void pcNovo() throws Exception {
        PcFalso.novo();
    }

    /**
     * Waits up to 60 s for terminou. A copy that never reports a result fails with a timeout.
     */
    private Tela clonar(boolean economico, Integer... numeros) throws Exception {
        Tela tela = new Tela();
        new Clonagem(List.of(numeros), economico, tela).iniciar();
        tela.fim.get(60, TimeUnit.SECONDS);
        return tela;
    }

    /**
     * Checks that both the link folder under disco0 and the shadow list are empty after the run.
     */
    private static void semFoto() throws Exception {
        assertFalse(Files.exists(PcFalso.pasta("disco0/windows/DollyFoto")), "snapshot link left behind");
        try (var sombras = Files.list(PcFalso.pasta("sombras"))) {
            assertEquals(0, sombras.count(), "snapshot left behind");
        }
    }

    @Test
    void doisHdsRecebemACopiaEOsArquivosDePartida() throws Exception {
        // The order is 2 then 1, so position 1 of 2 is disk 2, and the summary lists disks in that
        // same order.
        Tela tela = clonar(false, 2, 1);
        assertTrue(tela.fim.get().startsWith("true "), tela.fim.get());
        assertTrue(tela.fim.get().contains("Verbatim Store n Go (disco 2) e WD Elements 25A2 (disco 1)"), tela.fim.get());
        int primeiro = tela.eventos.indexOf("HD 1 de 2: 2"), segundo = tela.eventos.indexOf("HD 2 de 2: 1");
        assertTrue(primeiro >= 0 && segundo > primeiro);
        assertTrue(tela.eventos.stream().anyMatch(e -> e.endsWith("% Copiando os arquivos C:\\Users\\Ana\\Documents\\")));
        // The boot step passes " " as its folder, which is why the expected text ends in two
        // spaces.
        assertTrue(tela.eventos.indexOf("100% Fazendo o HD ligar o Windows  ") > primeiro);
        for (String disco : new String[] {"disco1", "disco2"}) {
            assertEquals("lição de casa de matemática\n",
                    Files.readString(PcFalso.pasta(disco + "/p2/Users/Ana/Documents/lição de casa.txt"), StandardCharsets.UTF_8));
            // Normal mode keeps Windows/Temp, unlike the economic mode test.
            assertTrue(Files.isRegularFile(PcFalso.pasta(disco + "/p2/Windows/Temp/instalador.tmp")));
            assertTrue(Files.isRegularFile(PcFalso.pasta(disco + "/p1/EFI/Microsoft/Boot/bootmgfw.efi")));
        }
        // clean wipes the disk's old contents before the copy.
        assertFalse(Files.exists(PcFalso.pasta("disco1/p1/fotos antigas")), "the old files stay on the disk");
        String pc = Files.readString(PcFalso.pasta("pc.txt"), StandardCharsets.UTF_8);
        // Disk 1 is now GPT, and no partition keeps the letter Z, which shows the letters were
        // removed after the copy.
        assertTrue(pc.contains("| WD Elements 25A2 | USB | não | GPT |") && !pc.contains("letra | Z"), pc);
        String relatorio = Files.readString(Path.of(tela.log), StandardCharsets.UTF_8);
        // The report holds the snapshot script, the diskpart and robocopy commands, the UEFI boot
        // command using Z: and Y:, a logged exit code and the mode line.
        for (String programa : new String[] {"> powershell: $r = (Get-WmiObject", "> diskpart /s", "> robocopy C:\\DollyFoto Z:\\",
                "> bcdboot Z:\\Windows /s Y: /f UEFI", "(código de saída: 1)", "Modo: normal"}) {
            assertTrue(relatorio.contains(programa), programa);
        }
        semFoto();
    }

    @Test
    void comOWindowsEmMbrAParticaoDoWindowsDaAPartida() throws Exception {
        // Switches the Windows disk to MBR, so the target is converted to MBR as well.
        PcFalso.trocar("| sim | GPT |", "| sim | MBR |");
        assertTrue(clonar(false, 1).fim.get().startsWith("true "));
        // On MBR the single partition gets both the BIOS boot files and the copied Windows.
        assertTrue(Files.isRegularFile(PcFalso.pasta("disco1/p1/bootmgr")));
        assertTrue(Files.isRegularFile(PcFalso.pasta("disco1/p1/Users/Ana/Documents/lição de casa.txt")));
        assertTrue(Files.readString(PcFalso.pasta("pc.txt")).contains("| WD Elements 25A2 | USB | não | MBR |"));
    }

    @Test
    void oModoEconomicoDeixaDeForaOQueOWindowsRefaz() throws Exception {
        Tela tela = clonar(true, 2);
        assertTrue(tela.fim.get().startsWith("true ") && tela.fim.get().contains("modo econômico"), tela.fim.get());
        Path hd = PcFalso.pasta("disco2/p2");
        // Both Temp folders are missing because /XD "Temp" matches by name at any depth.
        for (String fora : new String[] {"Windows/Temp", "Users/Ana/AppData/Local/Temp", "$Recycle.Bin", "Windows.old",
                "Windows/SoftwareDistribution/Download"}) {
            assertFalse(Files.exists(hd.resolve(fora)), fora);
        }
        assertTrue(Files.isRegularFile(hd.resolve("Windows/System32/config/SYSTEM")));
        // Only the Download folder is excluded, and its parent folder is still copied.
        assertTrue(Files.isDirectory(hd.resolve("Windows/SoftwareDistribution")));
        assertTrue(Files.readString(Path.of(tela.log), StandardCharsets.UTF_8).contains("Modo: econômico"));
    }

    @Test
    void umHdComDefeitoParaACopiaEDizQual() throws Exception {
        // Makes diskpart fail on disk 2, which is first in the order, as the expected message
        // shows.
        PcFalso.trocar("| 07B3A1C45E", "| 07B3A1C45E | falha");
        Tela tela = clonar(false, 2, 1);
        assertEquals("false Parei no HD Verbatim Store n Go (disco 2): não consegui apagar e preparar o HD.", tela.fim.get());
        // The failure ends the whole run, so disk 1 is never started.
        assertFalse(tela.eventos.contains("HD 2 de 2: 1"));
        assertTrue(Files.isRegularFile(PcFalso.pasta("disco1/p1/fotos antigas/praia.txt")), "the next disk is not touched");
        semFoto();
    }

    /**
     * Cancels from trocouDeDisco, on the Swing thread, after the snapshot exists and while disk 2
     * is being prepared.
     */
    @Test
    void pararEncerraACopiaEApagaAFoto() throws Exception {
        CompletableFuture<Void> parou = new CompletableFuture<>();
        Clonagem[] clonagem = new Clonagem[1];
        Tela tela = new Tela() {
            @Override public void trocouDeDisco(int numDisco, int posicao, int total) {
                clonagem[0].cancelar();
                parou.complete(null);
            }
        };
        clonagem[0] = new Clonagem(List.of(2, 1), false, tela);
        clonagem[0].iniciar();
        parou.get(60, TimeUnit.SECONDS);
        semFoto();
        // Gives the worker a second in which a wrongly sent terminou would arrive.
        Thread.sleep(1000);
        assertFalse(tela.fim.isDone(), "a stopped copy reports no result");
        assertTrue(Files.isRegularFile(PcFalso.pasta("disco1/p1/fotos antigas/praia.txt")), "the next disk is not touched");
    }
}
