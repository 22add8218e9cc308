/*
 * Drives the real Dolly window on the PC set up by PcFalso.novo before each test. Components are
 * found by class and text prefix by walking the content pane on the Swing thread and polling until
 * they show up. Tests then act through doClick, action events and synthetic mouse events. escolha
 * uses reflection to reach the disk screen without an activated licence.
 */
package dolly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The screens of Dolly.java in a real window (the tests run under Xvfb), on a fake PC. */
class DollyTest {

    /**
     * Created and disposed on the Swing thread, around each test.
     */
    private Dolly dolly;

    @BeforeEach
    void abrir() throws Exception {
        PcFalso.novo();
        SwingUtilities.invokeAndWait(() -> { dolly = new Dolly(); dolly.setVisible(true); });
    }

    @AfterEach
    void fechar() throws Exception {
        SwingUtilities.invokeAndWait(() -> dolly.dispose());
    }

    /** The showing component of that type whose text starts so, waiting up to 20 s for it. */
    private <T extends Component> T achar(Class<T> tipo, String texto) throws Exception {
        // 200 tries 100 ms apart give the 20 s limit.
        for (int i = 0; i < 200; i++) {
            Component[] achado = new Component[1];
            SwingUtilities.invokeAndWait(() -> achado[0] = procurar(dolly.getContentPane(), tipo, texto));
            if (achado[0] != null) return tipo.cast(achado[0]);
            Thread.sleep(100);
        }
        throw new AssertionError("not on the screen: " + texto);
    }

    private static Component procurar(Component c, Class<?> tipo, String texto) {
        // Only labels and buttons have text. Any other component matches only when texto is null.
        String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
        // The search is depth-first and returns the first showing match in component order.
        if (tipo.isInstance(c) && c.isShowing() && (texto == null || (t != null && t.startsWith(texto)))) return c;
        if (c instanceof Container) {
            for (Component filho : ((Container) c).getComponents()) {
                Component achado = procurar(filho, tipo, texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    private <T> T naTela(Callable<T> acao) throws Exception {
        Object[] r = new Object[1];
        // Checked exceptions from the action are rethrown wrapped, so invokeAndWait reports them
        // to the test.
        SwingUtilities.invokeAndWait(() -> { try { r[0] = acao.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }

    private void mouse(Component c, int evento) throws Exception {
        // A left-button event at (5, 5) with a click count of 1, delivered directly to the
        // component on the Swing thread.
        naTela(() -> { c.dispatchEvent(new MouseEvent(c, evento, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)); return null; });
    }

    /** The card that holds this label. */
    private static Component cartao(Component c) {
        while (!(c instanceof UI.Cartao)) c = c.getParent();
        // Walks up the parent chain from the label until it reaches its UI.Cartao.
        return c;
    }

    /** Behind the licence: shows the disk choice as irParaEscolha does once activated. */
    private void escolha() throws Exception {
        // Reloads the private telaEscolha and then calls the private mostra("escolha"). Renaming
        // either member breaks this test.
        naTela(() -> {
            Field f = Dolly.class.getDeclaredField("telaEscolha");
            f.setAccessible(true);
            Object tela = f.get(dolly);
            Method recarregar = tela.getClass().getDeclaredMethod("recarregar");
            recarregar.setAccessible(true);
            recarregar.invoke(tela);
            Method mostra = Dolly.class.getDeclaredMethod("mostra", String.class);
            mostra.setAccessible(true);
            return mostra.invoke(dolly, "escolha");
        });
    }

    @Test
    void comecarLevaALicencaQueRecusaNumerosErrados() throws Exception {
        AbstractButton comecar = achar(AbstractButton.class, "Começar");
        assertTrue(comecar.isEnabled());
        naTela(() -> { comecar.doClick(); return null; });
        // The licence screen shows the code of this pendrive.
        assertNotNull(achar(JLabel.class, Licenca.codigoDoPendrive()));
        JTextField numeros = achar(JTextField.class, null);
        // Twelve digits pass the format check once the dashes are stripped, but they do not match
        // the code, so the mismatch message is shown.
        naTela(() -> { numeros.setText("1234-5678-9012"); numeros.postActionEvent(); return null; });
        achar(JLabel.class, "Esses números não são deste pendrive");
        assertFalse(Licenca.ativado());
    }

    @Test
    void escolherConfirmarSegurandoECopiar() throws Exception {
        escolha();
        AbstractButton deNovo = achar(AbstractButton.class, "Procurar de novo");
        // A second search is started while the first is still running.
        naTela(() -> { deNovo.doClick(); return null; });   // before the first search ends
        // Four seconds let both searches finish before the cards are read.
        Thread.sleep(4000);
        achar(JLabel.class, "A Dolly está rodando deste HD");
        achar(JLabel.class, "Pequeno demais — precisa de pelo menos 3 GB");
        assertNull(naTela(() -> procurar(dolly.getContentPane(), JLabel.class, "Samsung SSD")), "the Windows disk has no card");
        Component tight = cartao(achar(JLabel.class, "Cabe justinho — vou usar o modo econômico"));
        Component wd = cartao(achar(JLabel.class, "WD Elements 25A2"));
        // Four cards are expected, and the Windows disk has none.
        assertEquals(4L, naTela(() -> Arrays.stream(wd.getParent().getComponents()).filter(UI.Cartao.class::isInstance).count()), "one card a disk");
        mouse(tight, MouseEvent.MOUSE_CLICKED);
        mouse(wd, MouseEvent.MOUSE_CLICKED);
        // The second click on the tight disk deselects it, leaving only the WD disk, which is why
        // the button says "1 HD".
        mouse(tight, MouseEvent.MOUSE_CLICKED);
        AbstractButton continuar = achar(AbstractButton.class, "Continuar com 1 HD");
        naTela(() -> { continuar.doClick(); return null; });

        // The confirmation lists the disk to be erased with its size, 465 GB.
        achar(JLabel.class, "<html><div style='text-align:center'>Vou apagar:<br>WD Elements 25A2  (465 GB)<br></div>");
        // The hold button is a nested class of Dolly, so it is found by its binary name.
        Component segurar = naTela(() -> procurar(dolly.getContentPane(), Class.forName("dolly.Dolly$BotaoSegurar"), null));
        mouse(segurar, MouseEvent.MOUSE_PRESSED);
        Thread.sleep(500);
        mouse(segurar, MouseEvent.MOUSE_RELEASED);
        Thread.sleep(2500);
        // A half-second press followed by a release and a wait must leave the hold button on
        // screen, meaning nothing started.
        assertTrue(naTela(segurar::isShowing), "a short press starts nothing");
        // This press is never released, so holding it starts the copy.
        mouse(segurar, MouseEvent.MOUSE_PRESSED);

        achar(JLabel.class, "Pronto!");
        // The result text is the summary from Clonagem, wrapped in HTML.
        achar(JLabel.class, "<html><div style='text-align:center;width:600px'>A cópia está em: WD Elements 25A2 (disco 1).");
        assertTrue(Files.isRegularFile(PcFalso.pasta("disco1/p2/Users/Ana/Documents/lição de casa.txt")));
        achar(AbstractButton.class, "Ver o relatório");
    }
}
