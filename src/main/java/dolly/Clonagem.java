/*
 * Copies drive C: onto one or more whole disks, in the order given, and reports progress to an
 * Ouvinte. iniciar starts copiarTudo on its own daemon thread. That thread opens a report file,
 * takes a shadow copy of C: linked at FOTO, and then, for each disk, runs diskpart to wipe and
 * partition it, robocopy twice (once to count, once to copy), bcdboot, and diskpart again to drop
 * the drive letters. Every external program goes through executar, which logs its output and keeps
 * the running process in atual under this object's lock so that cancelar can kill it. apagarFoto
 * removes the snapshot once, whether it is called from the worker's finally or from cancelar.
 */
package dolly;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

/**
 * A cópia do C: para cada HD escolhido, pelos programas do próprio Windows: uma foto (cópia de
 * sombra) do C:, e para cada HD o diskpart apaga, particiona e formata, o robocopy copia os
 * arquivos da foto e o bcdboot grava os arquivos de partida. Roda numa thread própria e avisa o
 * Ouvinte na thread do Swing.
 */
public class Clonagem {

    /**
     * Each callback is posted with SwingUtilities.invokeLater, so it runs on the Swing event
     * thread. percentual stays within 0 to 100, and posicao counts from 1. After cancelar,
     * terminou is not called.
     */
    public interface Ouvinte {
        void progresso(int percentual, String tarefa, String pasta);
        void trocouDeDisco(int numDisco, int posicao, int total);
        void terminou(boolean ok, String resumo, String caminhoLog);
    }

    /** Onde a foto do C: aparece durante a cópia. */
    private static final String FOTO = "C:\\DollyFoto";
    /** O que o modo econômico deixa de fora: o Windows vive sem isso e refaz sozinho. */
    private static final List<String> FORA_NO_ECONOMICO = List.of("Temp", "$Recycle.Bin",
            FOTO + "\\Windows.old", FOTO + "\\Windows\\SoftwareDistribution\\Download");
    /**
     * Matches a brace-wrapped 36-character run of hex digits and dashes, which is how the snapshot
     * ID is picked out of the PowerShell output in tirarFoto.
     */
    private static final Pattern ID = Pattern.compile("\\{[0-9A-Fa-f-]{36}\\}");

    /**
     * The constructor copies the caller's list, so later changes to it do not alter the order in
     * which disks are copied.
     */
    private final List<Integer> numeros;
    private final boolean economico;
    private final Ouvinte ouvinte;

    /**
     * Volatile because cancelar is called from another thread (the test calls it from the Swing
     * thread) while copiarTudo reads the flag on the worker thread.
     */
    private volatile boolean cancelado = false;
    /**
     * Guarded by this. It holds only processes started with mesmoCancelado false, so cancelar
     * never kills the snapshot cleanup.
     */
    private Process atual;
    /**
     * Set once the snapshot exists and cleared by apagarFoto. While it is non-null, there is a
     * snapshot left to delete.
     */
    private String idDaFoto;
    private PrintWriter relatorio;
    private String caminhoRelatorio;

    public Clonagem(List<Integer> numeros, boolean economico, Ouvinte ouvinte) {
        this.numeros = new ArrayList<>(numeros);
        this.economico = economico;
        this.ouvinte = ouvinte;
    }

    /**
     * The thread is a daemon, so an unfinished copy does not keep the JVM alive after the window
     * closes.
     */
    public void iniciar() {
        Thread t = new Thread(this::copiarTudo, "clonagem");
        t.setDaemon(true);
        t.start();
    }

    /** Encerra na hora o programa do Windows que está rodando e apaga a foto. */
    public void cancelar() {
        // The flag is set before the lock is taken. Any executar call that enters the lock
        // afterwards therefore throws instead of starting a new program, and the process killed
        // here makes the current step return a nonzero code.
        cancelado = true;
        synchronized (this) {
            if (atual != null) atual.destroyForcibly();
        }
        // apagarFoto clears idDaFoto, so the later call from the worker's finally does nothing.
        apagarFoto();
    }

    /** Uma etapa que não deu certo; a mensagem é o resumo para a tela. */
    private static class Falha extends Exception {
        Falha(String resumo) { super(resumo); }
    }

    /**
     * On success resumo lists the copied disks. A Falha supplies its own message, and any other
     * runtime error is wrapped as "Algo deu errado". The listener learns the result only through
     * terminou.
     */
    private void copiarTudo() {
        boolean ok = false;
        String resumo;
        try {
            abrirRelatorio();
            List<Disco> discos = Sistema.listarDiscos();
            // estiloConhecido is false when no disk is flagged sistema or when that disk is
            // neither GPT nor MBR (for example RAW). This check is what lets orElseThrow on the
            // next line always find a disk.
            if (!Sistema.estiloConhecido(discos)) throw new Falha("Não achei o disco onde o Windows está instalado.");
            Disco windows = discos.stream().filter(d -> d.sistema).findFirst().orElseThrow();
            avisar(0, "Tirando uma foto do computador", " ");
            tirarFoto();
            List<String> prontos = new ArrayList<>();
            for (int i = 0; i < numeros.size(); i++) {
                int numero = numeros.get(i);
                final int posicao = i + 1;
                SwingUtilities.invokeLater(() -> ouvinte.trocouDeDisco(numero, posicao, numeros.size()));
                String nome = nome(discos, numero);
                registrar("== HD " + posicao + " de " + numeros.size() + ": " + nome);
                // The target gets the partition style of the Windows disk, not the style it had
                // before, because the boot files must match how this Windows starts.
                copiarPara(numero, "GPT".equalsIgnoreCase(windows.estilo), nome);
                prontos.add(nome);
            }
            ok = true;
            // For numbers [2, 1] this gives "A cópia está em: <model> (disco 2) e <model> (disco
            // 1).", and the economic mode note is added when that mode is on.
            resumo = "A cópia está em: " + String.join(" e ", prontos) + "."
                    + (economico ? " Usei o modo econômico." : "");
        } catch (Falha f) {
            resumo = f.getMessage();
        } catch (RuntimeException e) {
            resumo = "Algo deu errado: " + e;
        } finally {
            // Runs on success, on a Falha and on a runtime error alike, so no run leaves the
            // snapshot behind.
            apagarFoto();
        }
        // Replaces whatever failure message the killed program produced with the plain stop
        // message that goes into the report.
        if (cancelado) resumo = "A cópia foi parada.";
        registrar(ok ? "Terminou bem: " + resumo : "Não deu certo: " + resumo);
        // The report is closed before the listener receives its path, so the file is complete when
        // the screen opens it.
        if (relatorio != null) relatorio.close();
        // A cancelled copy ends silently, and the caller has to assume it stopped.
        if (cancelado) return;
        final boolean fim = ok;
        final String texto = resumo;
        SwingUtilities.invokeLater(() -> ouvinte.terminou(fim, texto, caminhoRelatorio));
    }

    /**
     * Wipes one disk, copies the snapshot onto it and makes it bootable. Any failed step throws a
     * Falha that names the disk. With Z and Y free, GPT gives Windows on Z: and EFI on Y:, while
     * MBR puts both on Z:.
     */
    private void copiarPara(int numero, boolean gpt, String nome) throws Falha {
        char[] letras = letrasLivres();
        char windows = letras[0], sistema = gpt ? letras[1] : letras[0];
        avisar(0, "Apagando o HD", " ");
        // clean erases every partition. GPT adds a 260 MB FAT32 EFI partition first. The NTFS
        // primary partition then takes the rest of the disk, and on MBR it is marked active so the
        // BIOS boots from it.
        String particoes = "select disk " + numero + "\nclean\n"
                + (gpt ? "convert gpt\ncreate partition efi size=260\nformat quick fs=fat32 label=System\nassign letter=" + sistema + "\n"
                       : "convert mbr\n")
                + "create partition primary\nformat quick fs=ntfs label=Windows\n"
                + (gpt ? "" : "active\n")
                + "assign letter=" + windows + "\n";
        // A nonzero result includes -1, which means the script file could not be written.
        if (diskpart(particoes) != 0) throw new Falha("Parei no HD " + nome + ": não consegui apagar e preparar o HD.");
        try {
            avisar(0, "Contando os arquivos", " ");
            long[] total = {0};
            // In the counting pass (/L) robocopy only lists, and its summary line "Bytes : <total>
            // ..." splits into ["Bytes", ":", "<total>", ...]. c[2] therefore gives the total
            // bytes used as 100%.
            int r = executar(null, robocopy(windows, true), false, linha -> {
                String[] c = linha.trim().split("\\s+");
                if (c.length > 3 && c[0].equals("Bytes") && c[1].equals(":")) total[0] = Long.parseLong(c[2]);
            });
            // Robocopy codes below 8 mean success with or without files copied, and 8 and above
            // mean failures.
            if (r >= 8) throw new Falha("Parei no HD " + nome + ": não consegui ler os arquivos do computador.");

            long[] copiados = {0};
            String[] pasta = {" "};
            // With /FP and /BYTES each line is tab-separated. A folder line ends in a backslash,
            // and a file line carries its byte size in the second-to-last column. Example: 250 of
            // 1000 bytes gives 25. A total of 0 shows 100.
            r = executar(null, robocopy(windows, false), false, linha -> {
                List<String> c = new ArrayList<>();
                for (String parte : linha.split("\t")) if (!parte.isBlank()) c.add(parte.trim());
                if (c.size() < 2) return;
                String caminho = c.get(c.size() - 1);
                // Replaces the snapshot prefix with "C:", so "C:\DollyFoto\Users\Ana\Documents\"
                // is shown as "C:\Users\Ana\Documents\". Math.min guards paths shorter than FOTO.
                if (caminho.endsWith("\\")) pasta[0] = "C:" + caminho.substring(Math.min(FOTO.length(), caminho.length()));
                else if (c.get(c.size() - 2).matches("\\d+")) copiados[0] += Long.parseLong(c.get(c.size() - 2));
                avisar(total[0] == 0 ? 100 : (int) Math.min(100, copiados[0] * 100 / total[0]), "Copiando os arquivos", pasta[0]);
            });
            if (r >= 8) throw new Falha("Parei no HD " + nome + ": não consegui copiar os arquivos.");

            avisar(100, "Fazendo o HD ligar o Windows", " ");
            // Copies the boot files from the copied Windows folder onto the system partition, for
            // UEFI on GPT and for BIOS on MBR.
            List<String> partida = List.of("bcdboot", windows + ":\\Windows", "/s", sistema + ":", "/f", gpt ? "UEFI" : "BIOS");
            if (executar(null, partida, false, null) != 0) {
                throw new Falha("Parei no HD " + nome + ": não consegui fazer o HD ligar o Windows.");
            }
        } finally {
            // The letters are removed even after a failure, so they are free again for the next
            // disk. This is skipped after a cancel because executar would throw there, and that
            // throw would hide the original exception.
            if (!cancelado) diskpart("select volume " + windows + "\nremove letter=" + windows + "\n"
                    + (gpt ? "select volume " + sistema + "\nremove letter=" + sistema + "\n" : ""));
        }
    }

    /**
     * /B copies in backup mode, /XJ skips junctions, and /R:0 /W:0 turn off retries. The counting
     * pass adds /L to list only, plus /NFL /NDL /NJH so that mainly the summary is printed. In
     * economic mode /XD excludes "Temp" and "$Recycle.Bin" by folder name, and the other entries
     * by their full path in the snapshot.
     */
    private List<String> robocopy(char letra, boolean soContar) {
        List<String> c = new ArrayList<>(Arrays.asList("robocopy", FOTO, letra + ":\\", "/E", "/COPYALL", "/DCOPY:DAT",
                "/B", "/XJ", "/R:0", "/W:0", "/BYTES", "/FP", "/NP"));
        if (soContar) c.addAll(List.of("/L", "/NFL", "/NDL", "/NJH"));
        if (economico) {
            c.add("/XD");
            c.addAll(FORA_NO_ECONOMICO);
        }
        return c;
    }

    /** Duas letras de unidade que o Windows não está usando, de Z para trás. */
    private static char[] letrasLivres() {
        Set<Character> usadas = new HashSet<>();
        for (File raiz : File.listRoots()) usadas.add(Character.toUpperCase(raiz.getPath().charAt(0)));
        char[] livres = new char[2];
        int n = 0;
        for (char l = 'Z'; l > 'D' && n < 2; l--) if (!usadas.contains(l)) livres[n++] = l;
        return livres;
    }

    /**
     * PowerShell creates the shadow copy, prints its ID and links FOTO to the shadow device. The
     * exit code is the one from mklink, so a failed link also fails this step.
     */
    private void tirarFoto() throws Falha {
        String script = "$r = (Get-WmiObject -List Win32_ShadowCopy).Create('C:\\', 'ClientAccessible'); "
                + "if ($r.ReturnValue -ne 0) { exit 1 }; "
                + "$r.ShadowID; "
                + "$s = Get-WmiObject Win32_ShadowCopy | Where-Object { $_.ID -eq $r.ShadowID }; "
                + "cmd /c mklink /d " + Sistema.aspas(FOTO) + " ($s.DeviceObject + '\\'); "
                + "exit $LASTEXITCODE";
        StringBuilder saida = new StringBuilder();
        int r = executar("powershell: " + script, Sistema.powershell(script), false, l -> saida.append(l).append('\n'));
        Matcher m = ID.matcher(saida);
        synchronized (this) {
            // The ID is stored before the exit code is checked, so a snapshot whose link failed is
            // still deleted by apagarFoto. The lock keeps this write ordered with cancelar's call
            // to apagarFoto.
            if (m.find()) idDaFoto = m.group();
        }
        if (r != 0) throw new Falha("Não consegui tirar a foto do disco C: para copiar.");
    }

    /** Apaga a foto do C:, uma vez só, aconteça o que acontecer. */
    private synchronized void apagarFoto() {
        // null means either no snapshot was taken or it has already been removed.
        if (idDaFoto == null) return;
        String script = "cmd /c rmdir " + Sistema.aspas(FOTO) + "; "
                + "Get-WmiObject Win32_ShadowCopy | Where-Object { $_.ID -eq " + Sistema.aspas(idDaFoto) + " } | "
                + "ForEach-Object { $_.Delete() }";
        // Cleared before the program runs, so a second call does nothing even if the deletion
        // fails.
        idDaFoto = null;
        try {
            // mesmoCancelado is true, so this runs after a cancel and is never stored in atual for
            // cancelar to kill.
            executar("powershell: " + script, Sistema.powershell(script), true, null);
        } catch (Falha e) {
            // já registrado no relatório
        }
    }

    /**
     * diskpart reads its commands from a temporary file. The report shows the command line
     * followed by the script. The file is deleted in finally whether or not diskpart ran.
     */
    private int diskpart(String script) throws Falha {
        Path arquivo = null;
        try {
            arquivo = Files.createTempFile("dolly-diskpart", ".txt");
            Files.writeString(arquivo, script);
            List<String> comando = List.of("diskpart", "/s", arquivo.toString());
            return executar(String.join(" ", comando) + "\n" + script.trim(), comando, false, null);
        } catch (IOException e) {
            registrar("Não consegui escrever o script do diskpart: " + e);
            return -1;
        } finally {
            if (arquivo != null) arquivo.toFile().delete();
        }
    }

    /**
     * Roda um programa do Windows, escrevendo no relatório o comando (ou o texto mostrar, quando
     * dado), a saída e o código de saída.
     * Depois de cancelar, só roda o que tem de rodar mesmo assim (apagar a foto).
     */
    private int executar(String mostrar, List<String> comando, boolean mesmoCancelado, Consumer<String> porLinha) throws Falha {
        // The command is logged before the cancel check, so the report also shows programs that
        // were refused.
        registrar("> " + (mostrar != null ? mostrar : String.join(" ", comando)));
        Process p;
        synchronized (this) {
            // The check and the start happen under the same lock cancelar takes to kill atual.
            // This means no cancellable program can start after the kill without being seen.
            if (cancelado && !mesmoCancelado) throw new Falha("A cópia foi parada.");
            try {
                p = new ProcessBuilder(comando).redirectErrorStream(true).start();
            } catch (IOException e) {
                registrar("Não consegui rodar: " + e.getMessage());
                throw new Falha("Não consegui rodar o programa " + comando.get(0) + " do Windows.");
            }
            // Only cancellable processes are stored, which keeps cleanup out of reach of cancelar.
            if (!mesmoCancelado) atual = p;
        }
        try (BufferedReader saida = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Closing stdin gives any program that waits for input an end of input instead of
            // leaving it hanging.
            p.getOutputStream().close();
            String linha;
            // stderr is merged into stdout, so this one loop drains all output until the program
            // closes it, and only then waits for the exit code.
            while ((linha = saida.readLine()) != null) {
                registrar(linha);
                if (porLinha != null) porLinha.accept(linha);
            }
            int codigo = p.waitFor();
            registrar("(código de saída: " + codigo + ")");
            return codigo;
        } catch (IOException | InterruptedException e) {
            p.destroyForcibly();
            registrar("Parou: " + e);
            // -1 marks a read error or an interrupt. The process has already been killed.
            return -1;
        } finally {
            synchronized (this) {
                // Clears atual only if it still points to this process.
                if (atual == p) atual = null;
            }
        }
    }

    /**
     * Returns "<model> (disco N)" for a disk with a model, and "Disco N" when the number is not
     * listed or its model is empty.
     */
    private String nome(List<Disco> discos, int numero) {
        for (Disco d : discos) {
            if (d.numero == numero && !d.modelo.isEmpty()) return d.modelo + " (disco " + numero + ")";
        }
        return "Disco " + numero;
    }

    /**
     * Hold the last values sent to the listener. Only the worker thread touches them.
     */
    private int ultimoPercentual = -1;
    private String ultimaTarefa = "", ultimaPasta = "";

    /** Avisa a tela só quando algo muda, para não encher a fila do Swing. */
    private void avisar(int percentual, String tarefa, String pasta) {
        // Identical updates are dropped. A pasta of " " is used where no folder applies, so the
        // equals check always compares strings.
        if (percentual == ultimoPercentual && tarefa.equals(ultimaTarefa) && pasta.equals(ultimaPasta)) return;
        ultimoPercentual = percentual;
        ultimaTarefa = tarefa;
        ultimaPasta = pasta;
        SwingUtilities.invokeLater(() -> ouvinte.progresso(percentual, tarefa, pasta));
    }

    /**
     * The report is named by the current time and written next to the program. If it cannot be
     * created, relatorio stays null, registrar writes nothing, and terminou receives a null path.
     */
    private void abrirRelatorio() {
        String agora = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date());
        File arquivo = new File(Sistema.pastaDoApp(), "relatorio-dolly-" + agora + ".txt");
        try {
            // Autoflush is on, so each line reaches the file as soon as it is written.
            relatorio = new PrintWriter(Files.newBufferedWriter(arquivo.toPath(), StandardCharsets.UTF_8), true);
            caminhoRelatorio = arquivo.getPath();
        } catch (IOException e) {
            return;
        }
        registrar("Relatório do Dolly");
        registrar("Data: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()));
        registrar("HDs, na ordem: " + numeros);
        registrar("Modo: " + (economico ? "econômico (deixa de fora " + String.join(", ", FORA_NO_ECONOMICO) + ")" : "normal"));
    }

    /**
     * Synchronized because apagarFoto, run from cancelar's thread, logs at the same time as the
     * worker.
     */
    private synchronized void registrar(String linha) {
        if (relatorio != null) relatorio.println(linha);
    }
}
