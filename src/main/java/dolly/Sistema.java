package dolly;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Perguntas ao Windows, feitas pelos programas dele mesmo (o PowerShell). Quem precisa de um
 * caminho, como o do próprio programa, passa o caminho inteiro e o Windows descobre a letra e o
 * disco.
 */
public final class Sistema {

    private Sistema() { }

    public static boolean ehAdmin() {
        String r = rodar(powershell("([Security.Principal.WindowsPrincipal][Security.Principal.WindowsIdentity]::GetCurrent())"
                + ".IsInRole([Security.Principal.WindowsBuiltInRole]::Administrator)"));
        return r != null && r.trim().equalsIgnoreCase("True");
    }

    /** Pede ao Windows (a janela do UAC) para abrir este mesmo programa como administrador. */
    public static boolean tentarReabrirComoAdmin() {
        String java = ProcessHandle.current().info().command().orElse("javaw");
        return rodar(powershell("Start-Process -FilePath " + aspas(java)
                + " -ArgumentList " + aspas("-jar \"" + programa().getPath() + "\"") + " -Verb RunAs")) != null;
    }

    /** Todos os discos físicos, o do Windows também; vazia quando o Windows não responde. */
    public static List<Disco> listarDiscos() {
        List<Disco> discos = new ArrayList<>();
        String r = rodar(powershell("Get-Disk | ForEach-Object { '{0};{1};{2};{3};{4};{5}' -f "
                + "$_.Number, $_.Size, $_.BusType, $_.IsBoot, $_.PartitionStyle, $_.FriendlyName }"));
        if (r == null) return discos;
        for (String linha : r.split("\\R")) {
            String[] c = linha.split(";", 6);
            if (c.length < 6) continue;
            try {
                discos.add(new Disco(Integer.parseInt(c[0].trim()), Long.parseLong(c[1].trim()), c[5].trim(),
                        c[2].trim(), c[3].trim().equalsIgnoreCase("True"), c[4].trim()));
            } catch (NumberFormatException e) {
                // linha que não é de um disco
            }
        }
        return discos;
    }

    /** Bytes em uso no C:, 0 quando não se sabe. */
    public static long usadoNoC() {
        String r = rodar(powershell("(Get-PSDrive C).Used"));
        try { return r == null ? 0 : Long.parseLong(r.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** O número do disco de onde o programa roda (o pendrive), -1 quando não se sabe. */
    public static int discoDoApp() {
        String r = propriedadeDoDiscoDoApp("Number");
        try { return r == null ? -1 : Integer.parseInt(r.trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    public static boolean estiloConhecido(List<Disco> discos) {
        for (Disco d : discos) {
            if (d.sistema) return d.estilo.equalsIgnoreCase("GPT") || d.estilo.equalsIgnoreCase("MBR");
        }
        return false;
    }

    /** Uma propriedade (de Get-Disk) do disco que guarda o programa, ou null. */
    static String propriedadeDoDiscoDoApp(String propriedade) {
        return rodar(powershell("(Get-Partition -DriveLetter (Get-Item -LiteralPath " + aspas(programa().getPath())
                + ").PSDrive.Name | Get-Disk)." + propriedade));
    }

    /** O arquivo do programa (o .jar no pendrive). */
    static File programa() {
        try {
            return new File(Sistema.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return new File(System.getProperty("user.dir"), "dolly.jar");
        }
    }

    /** A pasta ao lado do programa, no pendrive. */
    static File pastaDoApp() {
        return programa().getAbsoluteFile().getParentFile();
    }

    /** A linha de comando que roda o script no PowerShell, sem problemas de aspas. */
    static List<String> powershell(String script) {
        String codificado = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        return List.of("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", codificado);
    }

    /** Um texto entre aspas simples do PowerShell. */
    static String aspas(String texto) {
        return "'" + texto.replace("'", "''") + "'";
    }

    /** A saída do programa, ou null quando ele não rodou ou terminou com erro. */
    static String rodar(List<String> comando) {
        try {
            Process p = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            p.getOutputStream().close();
            String saida = new String(p.getInputStream().readAllBytes());
            return p.waitFor() == 0 ? saida : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
