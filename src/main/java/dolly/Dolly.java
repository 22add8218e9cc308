/*
 * Runs the whole disk-cloning wizard in one window, where a CardLayout shows one screen panel at a
 * time and each screen moves on by calling mostra with a card name. The start screen reads admin
 * status, the disk list, the space used on C and the disk the app runs from in a background
 * worker, and the choice screen reloads those same shared fields. The choice screen lets the user
 * mark target disks into escolhidos. The confirm screen's hold-to-fire button then calls
 * comecarClonagem, which hands the chosen disk numbers to a Clonagem that reports back to the
 * progress screen. That screen's terminou callback clears clonagem and switches to the end screen.
 */
package dolly;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Janela principal e máquina de estados do Dolly.
 *
 *   INICIO ──► ESCOLHA ──► CONFIRMA ──► (segurar) ──► PROGRESSO ──► FIM
 *
 * Cada tela é um JPanel dentro de um CardLayout, então trocar de tela é só
 * mostrar outra carta.
 */
public class Dolly extends JFrame {

    /**
     * Bytes in one binary gigabyte. It adds the fixed 3 GB margin to the space thresholds and
     * turns them back into whole GB for display.
     */
    private static final long GB = 1024L * 1024 * 1024;

    /**
     * The names passed to mostra must match the names given to palco.add in the constructor.
     * CardLayout ignores an unknown name, and the current screen stays visible.
     */
    private final CardLayout cartas = new CardLayout();
    private final JPanel palco = new JPanel(cartas);

    // Estado compartilhado entre telas.
    private List<Disco> discos = new ArrayList<>();
    /**
     * Compared directly with Disco.bytes in the size checks, so it is held in the same unit as
     * disk sizes. The background workers write it, and it is read when cards are built and when
     * the copy starts.
     */
    private long usadoNoC = 0;
    /**
     * Stays -1 until the first disk query fills it. A disk whose numero equals this value is
     * listed but can never be selected.
     */
    private int discoDoApp = -1;
    /**
     * Set in comecarClonagem just before the copy starts and passed to the Clonagem constructor.
     */
    private boolean economico = false;
    /**
     * Non-null from comecarClonagem until terminou clears it. tentarFechar uses it to decide
     * whether closing needs a confirmation first.
     */
    private Clonagem clonagem = null;

    // Quais HDs a criança marcou para receber a cópia.
    private final List<Disco> escolhidos = new ArrayList<>();

    /**
     * Screens that another screen refreshes before switching to them are kept in fields. The start
     * screen is only added to palco.
     */
    private TelaLicenca telaLicenca;
    private TelaEscolha telaEscolha;
    private TelaConfirma telaConfirma;
    private TelaProgresso telaProgresso;
    private TelaFim telaFim;

    public Dolly() {
        setTitle("Dolly — copia o seu computador para outro HD");
        setIconImage(UI.icone(64));
        // Closing does nothing by itself. The window listener routes it to tentarFechar, which
        // decides whether to exit.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(920, 680);
        setMinimumSize(new Dimension(820, 620));
        setLocationRelativeTo(null);

        palco.setBackground(UI.FUNDO);
        add(palco);

        // All screens are built before being added, so the handlers that call telaLicenca,
        // telaEscolha and the others never see a null field.
        telaLicenca   = new TelaLicenca();
        telaEscolha   = new TelaEscolha();
        telaConfirma  = new TelaConfirma();
        telaProgresso = new TelaProgresso();
        telaFim       = new TelaFim();

        palco.add(new TelaInicio(), "inicio");
        palco.add(telaLicenca,   "licenca");
        palco.add(telaEscolha,   "escolha");
        palco.add(telaConfirma,  "confirma");
        palco.add(telaProgresso, "progresso");
        palco.add(telaFim,       "fim");

        // Durante a cópia, pergunta antes de fechar a janela.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { tentarFechar(); }
        });

        // Selects the start screen by name, so the opening screen does not depend on the order in
        // which cards were added.
        mostra("inicio");
    }

    private void mostra(String nome) { cartas.show(palco, nome); }

    /**
     * Exits at once when no copy is running. During a copy it first asks the user, and it cancels
     * the copy before ending the process.
     */
    private void tentarFechar() {
        if (clonagem != null) {
            int r = JOptionPane.showConfirmDialog(this,
                "A cópia está em andamento.\n\n" +
                "Se parar agora, o HD novo fica pela metade\n" +
                "e não vai funcionar.\n\nParar mesmo assim?",
                "Parar a cópia?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // Any answer other than Yes, including closing the dialog, leaves the copy running and
            // the window open.
            if (r != JOptionPane.YES_OPTION) return;
            clonagem.cancelar();
        }
        dispose();
        // System.exit ends the JVM even if worker or timer threads are still alive.
        System.exit(0);
    }

    // ================================================================
    // 1. INÍCIO
    // ================================================================
    private class TelaInicio extends JPanel {
        /**
         * Builds the welcome screen and immediately starts a background check of permissions and
         * disks. The check's result decides whether the start button ever becomes usable.
         */
        TelaInicio() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel centro = UI.coluna();
            centro.add(Box.createVerticalGlue());
            centro.add(new Marca());
            centro.add(UI.espaco(16));
            centro.add(new Ilustracao());
            centro.add(UI.espaco(18));
            centro.add(UI.subtitulo("Tudo o que está neste computador vai para um HD novo,"));
            centro.add(UI.subtitulo("do jeitinho que está agora."));
            centro.add(UI.espaco(30));

            // Starts disabled with a waiting text. Only done enables it, and only when every check
            // passed, so the user cannot move on before the disks are known.
            UI.Botao comecar = new UI.Botao("Espere um pouquinho...", UI.VERDE);
            comecar.setEnabled(false);
            comecar.addActionListener(e -> irParaEscolha());
            centro.add(comecar);
            centro.add(UI.espaco(16));

            JLabel aviso = new JLabel("", SwingConstants.CENTER);
            aviso.setFont(UI.fonte(15, Font.PLAIN));
            aviso.setAlignmentX(Component.CENTER_ALIGNMENT);
            centro.add(aviso);

            centro.add(Box.createVerticalGlue());
            add(centro, BorderLayout.CENTER);

            // Conferência primeiro. Se algo falhar, não deixa seguir.
            new SwingWorker<String, Void>() {
                // Written inside doInBackground and read only there.
                boolean admin;
                protected String doInBackground() {
                    // All four shared values are read before any check runs. So even when a check
                    // fails, discos, usadoNoC and discoDoApp still hold what was read.
                    admin = Sistema.ehAdmin();
                    discos = Sistema.listarDiscos();
                    usadoNoC = Sistema.usadoNoC();
                    discoDoApp = Sistema.discoDoApp();

                    // Checks run in a fixed order and the first failure's message is returned:
                    // missing admin rights, then no disks read, then no Windows disk recognized. A
                    // null result means every check passed.
                    if (!admin) return "Abra pelo atalho \"INICIAR - Dolly\" para ter permissão de mexer nos discos.";
                    if (discos.isEmpty()) return "Não consegui ler os discos deste computador.";
                    if (!Sistema.estiloConhecido(discos)) return "Não achei o disco onde o Windows está instalado.";
                    return null;
                }
                // Runs on the event thread after the worker ends. get returns the error message,
                // or null when all checks passed.
                protected void done() {
                    try {
                        String erro = get();
                        if (erro != null) {
                            aviso.setText(erro);
                            aviso.setForeground(UI.VERMELHO);
                            comecar.setText("Não dá para continuar");
                        } else {
                            comecar.setText("Começar");
                            comecar.setEnabled(true);
                        }
                    } catch (Exception e) {
                        // Reached when doInBackground threw, since get wraps that exception, or
                        // when the wait was interrupted. The button stays disabled, as in the
                        // error branch.
                        aviso.setText("Não consegui conferir os discos deste computador.");
                        aviso.setForeground(UI.VERMELHO);
                        comecar.setText("Não dá para continuar");
                    }
                }
            }.execute();
        }
    }

    /**
     * Draws the logo block: a sheep at left and three lines of text to the right of the panel's
     * centre. The fixed preferred and maximum size keep it from stretching inside the column.
     */
    private static class Marca extends JPanel {
        Marca() {
            setOpaque(false);
            setPreferredSize(new Dimension(420, 112));
            setMaximumSize(new Dimension(420, 112));
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics, so the rendering hints set here do not leak into
            // the rest of the painting. The copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Every position is an offset from the horizontal centre, so the logo stays centred
            // when the window is resized.
            int cx = getWidth() / 2;
            UI.desenhaOvelha(g2, cx - 175, 8, 150);
            g2.setFont(UI.fonte(52, Font.BOLD));
            g2.setColor(UI.TEXTO);
            g2.drawString("Dolly", cx - 10, 62);
            g2.setFont(UI.fonte(17, Font.PLAIN));
            g2.setColor(UI.SUAVE);
            g2.drawString("a ovelha que clona o seu PC", cx - 8, 88);
            g2.setFont(UI.fonte(13, Font.BOLD));
            g2.setColor(UI.AZUL);
            g2.drawString("um programa Lanifex", cx - 8, 106);
            g2.dispose();
        }
    }

    /**
     * Draws a fixed picture of a blue drive, an arrow, and a green drive in USB style, showing the
     * copy direction.
     */
    private static class Ilustracao extends JPanel {
        Ilustracao() {
            setOpaque(false);
            setPreferredSize(new Dimension(420, 96));
            setMaximumSize(new Dimension(420, 96));
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int y = 20;
            UI.desenhaHD(g2, 60, y, 96, 68, UI.AZUL, false);
            UI.desenhaHD(g2, 250, y, 96, 68, UI.VERDE, true);
            g2.setColor(UI.SUAVE);
            g2.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // The arrow shaft sits at y + 34, half of the 68-pixel drive height, and the two short
            // strokes form its head at x = 228.
            g2.drawLine(176, y + 34, 228, y + 34);
            g2.drawLine(228, y + 34, 213, y + 21);
            g2.drawLine(228, y + 34, 213, y + 47);
            g2.dispose();
        }
    }

    // ================================================================
    private void irParaEscolha() {
        // The license is checked every time this runs. Without activation the license screen is
        // refreshed and shown; otherwise the selection is emptied and the disk list reloaded
        // before the choice screen appears.
        if (!Licenca.ativado()) {
            telaLicenca.atualizar();
            mostra("licenca");
        } else {
            escolhidos.clear();
            telaEscolha.recarregar();
            mostra("escolha");
        }
    }

    // ================================================================
    // 1b. LICENÇA — uma vez por pendrive.
    //     A tela mostra o código deste pendrive e recebe de volta os
    //     12 números que o liberam.
    // ================================================================
    private class TelaLicenca extends JPanel {
        /**
         * Shows the code read from the pen drive, or a placeholder when it could not be read.
         */
        private final JLabel codigo = new JLabel("", SwingConstants.CENTER);
        private final JTextField campo = new JTextField();
        private final JTextField nome  = new JTextField();
        /**
         * Starts as a single space rather than empty, so the label keeps its height and the layout
         * does not jump when a message appears.
         */
        private final JLabel recado = new JLabel(" ", SwingConstants.CENTER);

        TelaLicenca() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel c = UI.coluna();
            c.add(Box.createVerticalGlue());
            c.add(UI.titulo("Ativar o Dolly"));
            c.add(UI.espaco(14));
            c.add(UI.subtitulo("Passe o código abaixo para quem te vendeu o programa."));
            c.add(UI.subtitulo("Ele devolve os 12 números que liberam este pendrive."));
            c.add(UI.espaco(24));

            JLabel rotuloCodigo = new JLabel("Código deste pendrive", SwingConstants.CENTER);
            rotuloCodigo.setFont(UI.fonte(15, Font.PLAIN));
            rotuloCodigo.setForeground(UI.SUAVE);
            rotuloCodigo.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(rotuloCodigo);
            codigo.setFont(new Font("Consolas", Font.BOLD, 40));
            codigo.setForeground(UI.AZUL);
            codigo.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(codigo);
            c.add(UI.espaco(6));

            UI.BotaoTexto copiar = new UI.BotaoTexto("Copiar o código");
            copiar.addActionListener(e -> {
                // Copies whatever text the code label holds, which is the placeholder if the code
                // could not be read.
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new java.awt.datatransfer.StringSelection(codigo.getText()), null);
                recado.setText("Código copiado. Cole no WhatsApp ou no e-mail.");
                recado.setForeground(UI.VERDE);
            });
            c.add(copiar);
            c.add(UI.espaco(24));

            c.add(campoCom("Os 12 números", campo, new Font("Consolas", Font.BOLD, 30)));
            c.add(UI.espaco(14));
            c.add(campoCom("Seu nome ou da sua loja (opcional)", nome, UI.fonte(18, Font.PLAIN)));
            c.add(UI.espaco(20));

            UI.Botao ativar = new UI.Botao("Ativar", UI.VERDE);
            ativar.addActionListener(e -> tentarAtivar());
            campo.addActionListener(e -> tentarAtivar());   // Enter também ativa
            c.add(ativar);
            c.add(UI.espaco(12));

            recado.setFont(UI.fonte(16, Font.BOLD));
            recado.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(recado);
            c.add(UI.espaco(10));

            UI.BotaoTexto voltar = new UI.BotaoTexto("< Voltar");
            voltar.addActionListener(e -> mostra("inicio"));
            c.add(voltar);

            c.add(Box.createVerticalGlue());
            add(c, BorderLayout.CENTER);
        }

        /**
         * Stacks a caption over a centred text field inside a panel capped at 460 pixels wide. The
         * maximum sizes stop BoxLayout from stretching the field across the whole window.
         */
        private JPanel campoCom(String rotulo, JTextField f, Font fonte) {
            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
            p.setBackground(UI.FUNDO);
            p.setMaximumSize(new Dimension(460, 92));
            p.setAlignmentX(Component.CENTER_ALIGNMENT);
            JLabel r = new JLabel(rotulo, SwingConstants.CENTER);
            r.setFont(UI.fonte(15, Font.PLAIN));
            r.setForeground(UI.SUAVE);
            r.setAlignmentX(Component.CENTER_ALIGNMENT);
            p.add(r);
            p.add(UI.espaco(4));
            f.setFont(fonte);
            f.setHorizontalAlignment(SwingConstants.CENTER);
            f.setMaximumSize(new Dimension(460, 52));
            f.setAlignmentX(Component.CENTER_ALIGNMENT);
            f.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(UI.BORDA, 2, true),
                    BorderFactory.createEmptyBorder(6, 10, 6, 10)));
            p.add(f);
            return p;
        }

        /**
         * Called each time the screen is shown. It clears the typed numbers and rereads the pen
         * drive code; a null code shows a placeholder and a red hint about the USB port.
         */
        void atualizar() {
            String c = Licenca.codigoDoPendrive();
            campo.setText("");
            if (c == null) {
                codigo.setText("— — — —");
                recado.setText("Não consegui ler o número deste pendrive. Tente outra porta USB.");
                recado.setForeground(UI.VERMELHO);
            } else {
                codigo.setText(c);
                recado.setText(" ");
            }
        }

        /**
         * Licenca.salvar returns null on success or an error message to show. The optional name
         * field is passed along unchanged.
         */
        private void tentarAtivar() {
            String erro = Licenca.salvar(campo.getText(), nome.getText());
            if (erro == null) {
                recado.setText("Ativado! Pode usar o Dolly neste computador.");
                recado.setForeground(UI.VERDE);
                // A one-shot timer that stops itself on its first tick. It leaves the success
                // message visible for 900 ms, then calls irParaEscolha, which checks the license
                // again before opening the choice screen.
                new javax.swing.Timer(900, ev -> { ((javax.swing.Timer) ev.getSource()).stop(); irParaEscolha(); }).start();
            } else {
                recado.setText(erro);
                recado.setForeground(UI.VERMELHO);
            }
        }
    }

    // ================================================================
    // 2. ESCOLHA DO HD
    // ================================================================
    private class TelaEscolha extends JPanel {
        /**
         * Holds one CardDisco per eligible disk, separated by spacers. recarregar rebuilds it, and
         * it scrolls vertically only.
         */
        private final JPanel lista = new JPanel();
        /**
         * One label reused for the no-disk message. It is added to lista only when no card was
         * listed.
         */
        private final JLabel vazio = new JLabel("", SwingConstants.CENTER);
        /**
         * Enabled and relabelled only by atualizarContagem.
         */
        private final UI.Botao continuar = new UI.Botao("Continuar", UI.VERDE);

        TelaEscolha() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel topo = UI.coluna();
            topo.setBorder(BorderFactory.createEmptyBorder(30, 48, 6, 48));
            topo.add(UI.titulo("Para quais HDs vamos copiar?"));
            topo.add(UI.espaco(10));
            topo.add(UI.subtitulo("Clique em quantos HDs quiser. Todos ficam iguais a este computador."));
            add(topo, BorderLayout.NORTH);

            lista.setLayout(new BoxLayout(lista, BoxLayout.Y_AXIS));
            lista.setBackground(UI.FUNDO);
            lista.setBorder(BorderFactory.createEmptyBorder(10, 60, 10, 60));
            JScrollPane scroll = new JScrollPane(lista,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            scroll.setBorder(null);
            scroll.getViewport().setBackground(UI.FUNDO);
            scroll.getVerticalScrollBar().setUnitIncrement(18);
            add(scroll, BorderLayout.CENTER);

            vazio.setFont(UI.fonte(19, Font.PLAIN));
            vazio.setForeground(UI.SUAVE);

            // rodapé com o botão de continuar
            JPanel rodape = new JPanel();
            rodape.setLayout(new BoxLayout(rodape, BoxLayout.Y_AXIS));
            rodape.setBackground(UI.FUNDO);
            rodape.setBorder(BorderFactory.createEmptyBorder(6, 0, 14, 0));

            // Disabled until at least one disk is marked.
            continuar.setEnabled(false);
            continuar.addActionListener(e -> {
                // Guards the case where the button is still clickable with nothing selected, so
                // the confirm screen never opens empty.
                if (escolhidos.isEmpty()) return;
                telaConfirma.atualizar();
                mostra("confirma");
            });
            rodape.add(continuar);

            rodape.add(UI.espaco(6));
            JPanel linhaLinks = new JPanel(new FlowLayout(FlowLayout.CENTER, 18, 6));
            linhaLinks.setBackground(UI.FUNDO);
            UI.BotaoTexto voltar = new UI.BotaoTexto("< Voltar");
            voltar.addActionListener(e -> mostra("inicio"));
            UI.BotaoTexto novo = new UI.BotaoTexto("Procurar de novo");
            novo.addActionListener(e -> recarregar());
            linhaLinks.add(voltar);
            linhaLinks.add(novo);
            rodape.add(linhaLinks);
            add(rodape, BorderLayout.SOUTH);
        }

        /**
         * Keeps the button in step with escolhidos. For example, 0 shows a disabled prompt, 1
         * shows "Continuar com 1 HD", and 3 shows "Continuar com 3 HDs".
         */
        void atualizarContagem() {
            int qtd = escolhidos.size();
            continuar.setEnabled(qtd > 0);
            if (qtd == 0)      continuar.setText("Escolha pelo menos um HD");
            else if (qtd == 1) continuar.setText("Continuar com 1 HD");
            else               continuar.setText("Continuar com " + qtd + " HDs");
        }

        /**
         * The list is emptied at once, and again when the disk query finishes, just before the
         * cards are rebuilt, so that a search started meanwhile does not list every disk twice.
         * The selection is cleared there because the old Disco objects are discarded.
         */
        void recarregar() {
            lista.removeAll();
            lista.add(UI.espaco(6));
            new SwingWorker<Void, Void>() {
                // Runs off the event thread and replaces the shared discos, usadoNoC and
                // discoDoApp with a fresh reading.
                protected Void doInBackground() {
                    discos = Sistema.listarDiscos();
                    usadoNoC = Sistema.usadoNoC();
                    discoDoApp = Sistema.discoDoApp();
                    return null;
                }
                protected void done() {
                    lista.removeAll();
                    lista.add(UI.espaco(6));
                    escolhidos.clear();
                    // After the selection is cleared, this resets the continue button to its
                    // disabled prompt.
                    atualizarContagem();
                    int mostrados = 0;
                    for (final Disco d : discos) {
                        if (d.sistema) continue;            // o disco do Windows nunca pode vir aqui
                        lista.add(new CardDisco(d));
                        lista.add(UI.espaco(14));
                        mostrados++;
                    }
                    // Counts only listed disks, so a machine whose only disk is the Windows disk
                    // also shows the hint to plug in a drive and search again.
                    if (mostrados == 0) {
                        vazio.setText("<html><div style='text-align:center'>" +
                                "Não achei nenhum outro HD.<br><br>" +
                                "Ligue o HD no cabo USB, espere alguns segundos<br>" +
                                "e clique em <b>Procurar de novo</b>.</div></html>");
                        vazio.setAlignmentX(Component.CENTER_ALIGNMENT);
                        lista.add(UI.espaco(40));
                        lista.add(vazio);
                    }
                    // Children were added after layout, so revalidate is needed for BoxLayout to
                    // place the new cards, and repaint for the removed ones to disappear.
                    lista.revalidate();
                    lista.repaint();
                }
            }.execute();
        }
    }

    // ================================================================
    // Escolha da criança: desenho grande, tem que caber, e dá para repensar.
    // ================================================================
    private class CardDisco extends UI.Cartao {
        /**
         * Decides from usadoNoC whether this disk can take the copy. For example, with 100 GB
         * used, precisa is 178 GB and precisaMin is 138 GB: a 160 GB disk fits in economy mode,
         * and a 120 GB disk is too small.
         */
        CardDisco(final Disco d) {
            super(new BorderLayout(18, 0));
            setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 132));
            setPreferredSize(new Dimension(700, 132));

            // The casts truncate the products to whole bytes before the fixed 3 GB margin is
            // added. The larger factor is the comfortable size; the smaller one is the minimum.
            long precisa     = (long) (usadoNoC * 1.75) + 3 * GB;
            long precisaMin  = (long) (usadoNoC * 1.35) + 3 * GB;
            final boolean eAtual = (d.numero == discoDoApp);
            // The disk the app is running from never fits, whatever its size, so it can never be
            // selected.
            final boolean cabe   = (d.bytes >= precisaMin && !eAtual);
            // True only for disks that fit but are below the comfortable size. This flag only
            // picks the label shown here.
            final boolean economic = cabe && d.bytes < precisa;

            // ilustração
            JPanel ic = new JPanel() {
                protected void paintComponent(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    // Fitting disks are drawn blue and the rest grey. The last argument picks the
                    // USB drawing style.
                    UI.desenhaHD(g2, 4, 16, 74, 56, cabe ? UI.AZUL : new Color(0xB8C2D2), d.ehUSB());
                    g2.dispose();
                }
            };
            ic.setOpaque(false);
            ic.setPreferredSize(new Dimension(110, 96));
            add(ic, BorderLayout.WEST);

            // textos
            JPanel textos = new JPanel();
            textos.setLayout(new BoxLayout(textos, BoxLayout.Y_AXIS));
            textos.setOpaque(false);

            // An empty model string falls back to "Disco" plus the disk number.
            JLabel nomeL = new JLabel(d.modelo.isEmpty() ? "Disco " + d.numero : d.modelo);
            nomeL.setFont(UI.fonte(23, Font.BOLD));
            nomeL.setForeground(cabe ? UI.TEXTO : UI.SUAVE);

            String conexao = d.ehUSB() ? "ligado no cabo USB" : "ligado por " + d.conexao;
            JLabel tamL = new JLabel(d.tamanhoAmigavel() + "  ·  " + conexao);
            tamL.setFont(UI.fonte(17, Font.PLAIN));
            tamL.setForeground(UI.SUAVE);

            textos.add(Box.createVerticalGlue());
            textos.add(nomeL);
            textos.add(UI.espaco(6));
            textos.add(tamL);

            // At most one warning is shown, with this precedence: running from this disk, then too
            // small, then economy mode.
            if (eAtual) {
                JLabel e1 = new JLabel("A Dolly está rodando deste HD — não posso apagá-lo");
                e1.setFont(UI.fonte(16, Font.BOLD)); e1.setForeground(UI.VERMELHO);
                textos.add(UI.espaco(6)); textos.add(e1);
            } else if (!cabe) {
                // Integer division rounds the minimum down to whole GB. For example, 138.6 GB is
                // shown as 138.
                JLabel e2 = new JLabel("Pequeno demais — precisa de pelo menos " + (precisaMin / GB) + " GB");
                e2.setFont(UI.fonte(16, Font.BOLD)); e2.setForeground(UI.VERMELHO);
                textos.add(UI.espaco(6)); textos.add(e2);
            } else if (economic) {
                JLabel e3 = new JLabel("Cabe justinho — vou usar o modo econômico");
                e3.setFont(UI.fonte(16, Font.BOLD)); e3.setForeground(UI.LARANJA);
                textos.add(UI.espaco(6)); textos.add(e3);
            }
            textos.add(Box.createVerticalGlue());
            add(textos, BorderLayout.CENTER);

            // seleção
            if (cabe) {
                // The check mark and click handling exist only on cards that fit, so other cards
                // cannot enter escolhidos.
                final JLabel marca = new JLabel("✔", SwingConstants.CENTER);
                marca.setFont(UI.fonte(40, Font.BOLD));
                marca.setForeground(UI.VERDE);
                marca.setPreferredSize(new Dimension(60, 96));
                marca.setVisible(false);
                add(marca, BorderLayout.EAST);

                setCursor(new Cursor(Cursor.HAND_CURSOR));
                addMouseListener(new MouseAdapter() {
                    public void mouseEntered(MouseEvent e) {
                        // The blue hover border is skipped for selected cards, so their green
                        // border stays.
                        if (!escolhidos.contains(d)) setCorBorda(UI.AZUL);
                    }
                    public void mouseExited(MouseEvent e) {
                        // On leaving, the border goes back to green or neutral depending on
                        // whether the disk is selected.
                        setCorBorda(escolhidos.contains(d) ? UI.VERDE : UI.BORDA);
                    }
                    public void mouseClicked(MouseEvent e) {
                        // remove returns true only when the disk was selected, which turns one
                        // click into a toggle: remove and unmark, or add and mark.
                        if (escolhidos.remove(d)) {
                            marca.setVisible(false);
                            setCorBorda(UI.BORDA);
                        } else {
                            escolhidos.add(d);
                            marca.setVisible(true);
                            setCorBorda(UI.VERDE);
                        }
                        // Refreshes the choice screen's button after every toggle.
                        telaEscolha.atualizarContagem();
                    }
                });
            }
        }
    }

    // ================================================================
    // 3. CONFIRMAÇÃO — segurar o botão ~2,5s evita clique acidental
    // ================================================================
    private class TelaConfirma extends JPanel {
        /**
         * Lists the disks about to be wiped, in selection order, as HTML with line breaks.
         */
        private final JLabel alvo = new JLabel("", SwingConstants.CENTER);
        private final BotaoSegurar segurar;

        TelaConfirma() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel c = UI.coluna();
            c.add(Box.createVerticalGlue());
            c.add(UI.titulo("Atenção!"));
            c.add(UI.espaco(20));

            JLabel aviso1 = new JLabel("<html><div style='text-align:center;width:560px'>" +
                "Tudo o que estiver <b>dentro dos HDs abaixo</b> vai sumir para sempre.<br>" +
                "O computador continua igual — só os HDs novos são apagados." +
                "</div></html>", SwingConstants.CENTER);
            aviso1.setFont(UI.fonte(19, Font.PLAIN));
            aviso1.setForeground(UI.TEXTO);
            aviso1.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(aviso1);
            c.add(UI.espaco(24));

            alvo.setFont(UI.fonte(20, Font.BOLD));
            alvo.setForeground(UI.VERMELHO);
            alvo.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(alvo);
            c.add(UI.espaco(34));

            // The copy starts only through this button's action, after a full hold.
            segurar = new BotaoSegurar("Segure para começar", () -> comecarClonagem());
            c.add(segurar);
            c.add(UI.espaco(14));
            JLabel dica = UI.subtitulo("Aperte e segure o botão até encher.");
            dica.setFont(UI.fonte(16, Font.PLAIN));
            c.add(dica);
            c.add(UI.espaco(20));

            UI.BotaoTexto voltar = new UI.BotaoTexto("< Escolher outro HD");
            voltar.addActionListener(e -> mostra("escolha"));
            c.add(voltar);

            c.add(Box.createVerticalGlue());
            add(c, BorderLayout.CENTER);
        }

        /**
         * Resets the hold button first, so a button that already fired on an earlier visit works
         * again. It then rebuilds the list of disks to be erased.
         */
        void atualizar() {
            // Returns without changes when nothing is selected, so the text and button keep their
            // previous state.
            if (escolhidos.isEmpty()) return;
            segurar.reiniciar();
            StringBuilder s = new StringBuilder("<html><div style='text-align:center'>Vou apagar:<br>");
            for (Disco d : escolhidos) {
                s.append(d.modelo).append("  (").append(d.tamanhoAmigavel()).append(")<br>");
            }
            s.append("</div></html>");
            alvo.setText(s.toString());
        }
    }

    /** Botão que só dispara depois de ficar apertado por cerca de 2,5 segundos. */
    private static class BotaoSegurar extends JComponent {
        private final String texto;
        private final Runnable acao;
        private final javax.swing.Timer timer;
        private int progresso = 0;          // 0..100
        /**
         * Once true, further presses and releases are ignored until reiniciar clears it, so the
         * action runs at most once per reset.
         */
        private boolean disparado = false;

        BotaoSegurar(String texto, final Runnable acao) {
            this.texto = texto;
            this.acao = acao;
            setPreferredSize(new Dimension(400, 74));
            setMaximumSize(new Dimension(400, 74));
            setAlignmentX(Component.CENTER_ALIGNMENT);
            setCursor(new Cursor(Cursor.HAND_CURSOR));

            // Each 25 ms tick adds 1 to progresso, so a hold from 0 takes 100 ticks, about 2.5 s,
            // to reach 100.
            timer = new javax.swing.Timer(25, e -> {
                progresso = Math.min(100, progresso + 1);     // ~2,5s até encher
                repaint();
                // The flag check keeps a tick that is already queued from running the action a
                // second time.
                if (progresso >= 100 && !disparado) {
                    disparado = true;
                    ((javax.swing.Timer) e.getSource()).stop();
                    // Runs on the event thread inside the timer callback, after the timer has been
                    // stopped.
                    acao.run();
                }
            });

            addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // A press resumes from the current progresso, so it continues from whatever
                    // level the drain had reached.
                    if (!disparado) timer.start();
                }
                public void mouseReleased(MouseEvent e) {
                    // After firing, releasing does nothing, and the bar stays full.
                    if (disparado) return;
                    timer.stop();
                    // se largou antes de encher, esvazia de volta
                    javax.swing.Timer recuo = new javax.swing.Timer(15, ev -> {
                        // Drains 4 points every 15 ms. For example, letting go at 60 empties the
                        // bar in 15 ticks, about 225 ms; the final step is clamped to 0 so the
                        // stop test is met.
                        progresso = Math.max(0, progresso - 4);
                        repaint();
                        if (progresso == 0) ((javax.swing.Timer) ev.getSource()).stop();
                    });
                    recuo.start();
                }
            });
        }

        /**
         * Stops the fill timer and clears both progress and the fired flag, so the button is
         * usable again.
         */
        void reiniciar() {
            timer.stop();
            progresso = 0;
            disparado = false;
            repaint();
        }

        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(0xF3B5AC));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, 18, 18));
            g2.setColor(UI.VERMELHO);
            // The red fill width is the proportion of the full width, done in float. For example,
            // at progresso 50 on a 400-pixel button it is 200 pixels.
            g2.fill(new RoundRectangle2D.Float(0, 0, w * progresso / 100f, h, 18, 18));
            g2.setColor(Color.WHITE);
            g2.setFont(UI.fonte(22, Font.BOLD));
            FontMetrics fm = g2.getFontMetrics();
            // Centres the text horizontally by its measured width, and vertically by placing the
            // baseline halfway between ascent and descent.
            g2.drawString(texto, (w - fm.stringWidth(texto)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
            g2.dispose();
        }
    }

    /**
     * Collects the chosen disk numbers in selection order, decides on economy mode, prepares the
     * progress screen, and then starts the copy.
     */
    private void comecarClonagem() {
        List<Integer> numeros = new ArrayList<>();
        for (Disco d : escolhidos) numeros.add(d.numero);
        // Uses the same comfortable-size formula as CardDisco.
        long precisa = (long) (usadoNoC * 1.75) + 3 * GB;
        // Economy mode is turned on only when exactly one disk is chosen and that disk is below
        // the comfortable size. With two or more disks it stays off.
        economico = escolhidos.size() == 1 && escolhidos.get(0).bytes < precisa;

        // The progress screen is reset and shown before the copy starts, so the first callbacks
        // never land on values from an earlier run.
        telaProgresso.reiniciar(escolhidos.size());
        mostra("progresso");
        // clonagem is assigned before iniciar, so a close request made as soon as the copy starts
        // already sees a running copy.
        clonagem = new Clonagem(numeros, economico, telaProgresso);
        clonagem.iniciar();
    }

    // ================================================================
    // 4. PROGRESSO
    // ================================================================
    private class TelaProgresso extends JPanel implements Clonagem.Ouvinte {
        /**
         * Receives Clonagem's callbacks and mirrors them on screen: the percentage, the bar, the
         * task name, the current folder, and the queue position.
         */
        private final JLabel titulo = new JLabel("Preparando...", SwingConstants.CENTER);
        private final JLabel detalhe = new JLabel(" ", SwingConstants.CENTER);
        private final JLabel numero = new JLabel("0%", SwingConstants.CENTER);
        private final JLabel fila = new JLabel(" ", SwingConstants.CENTER);
        private final Barra barra = new Barra();

        TelaProgresso() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel c = UI.coluna();
            c.add(Box.createVerticalGlue());

            fila.setFont(UI.fonte(20, Font.BOLD));
            fila.setForeground(UI.VERDE);
            fila.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(fila);
            c.add(UI.espaco(8));

            numero.setFont(UI.fonte(64, Font.BOLD));
            numero.setForeground(UI.AZUL);
            numero.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(numero);
            c.add(UI.espaco(18));

            c.add(barra);
            c.add(UI.espaco(30));

            titulo.setFont(UI.fonte(26, Font.BOLD));
            titulo.setForeground(UI.TEXTO);
            titulo.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(titulo);
            c.add(UI.espaco(12));

            detalhe.setFont(UI.fonte(18, Font.PLAIN));
            detalhe.setForeground(UI.SUAVE);
            detalhe.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(detalhe);
            c.add(UI.espaco(30));

            JLabel aviso = new JLabel("Não desligue o computador nem tire o cabo do HD.", SwingConstants.CENTER);
            aviso.setFont(UI.fonte(17, Font.BOLD));
            aviso.setForeground(UI.LARANJA);
            aviso.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(aviso);

            c.add(Box.createVerticalGlue());
            add(c, BorderLayout.CENTER);

            JPanel rodape = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 16));
            rodape.setBackground(UI.FUNDO);
            UI.BotaoTexto parar = new UI.BotaoTexto("Parar");
            // Stopping goes through the same confirmation as closing the window, and ends the
            // process if the user confirms.
            parar.addActionListener(e -> tentarFechar());
            rodape.add(parar);
            add(rodape, BorderLayout.SOUTH);
        }

        /**
         * The queue line is filled only when more than one disk is queued; otherwise it stays
         * blank.
         */
        void reiniciar(int total) {
            numero.setText("0%");
            barra.setValor(0);
            titulo.setText("Preparando...");
            detalhe.setText(" ");
            fila.setText(total > 1 ? "Fila de " + total + " HDs" : " ");
        }

        /**
         * Sets the percentage text and the bar together. Barra clamps the value to 0..100, but the
         * label shows the number as received.
         */
        public void progresso(int percentual, String tarefa, String pasta) {
            numero.setText(percentual + "%");
            barra.setValor(percentual);
            titulo.setText(tarefa);
            detalhe.setText(pasta);
        }

        /**
         * Resets the percentage and bar for each new disk. The queue label shows posicao and total
         * exactly as they are passed.
         */
        public void trocouDeDisco(int numDisco, int posicao, int total) {
            fila.setText("HD " + posicao + " de " + total);
            numero.setText("0%");
            barra.setValor(0);
        }

        /**
         * Clears clonagem first, so closing from the end screen no longer asks for confirmation,
         * then shows the result.
         */
        public void terminou(boolean ok, String resumo, String caminhoLog) {
            clonagem = null;
            // On failure the number and bar keep their last values; only success forces them to
            // 100.
            if (ok) { numero.setText("100%"); barra.setValor(100); }
            telaFim.mostrarResultado(ok, resumo, caminhoLog);
            mostra("fim");
        }
    }

    /**
     * A rounded progress bar whose value always stays within 0..100.
     */
    private static class Barra extends JComponent {
        private int valor = 0;
        Barra() {
            setPreferredSize(new Dimension(620, 34));
            setMaximumSize(new Dimension(620, 34));
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }
        void setValor(int v) { valor = Math.max(0, Math.min(100, v)); repaint(); }
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            g2.setColor(new Color(0xDCE5F2));
            g2.fill(new RoundRectangle2D.Float(0, 0, w, h, h, h));
            g2.setColor(UI.AZUL);
            // Any non-zero value draws at least one bar-height wide, so the rounded ends form a
            // full pill. For example, 1% of 620 is 6 pixels, which is widened to 34.
            int lw = Math.max(valor > 0 ? h : 0, w * valor / 100);
            g2.fill(new RoundRectangle2D.Float(0, 0, lw, h, h, h));
            g2.dispose();
        }
    }

    // ================================================================
    // 5. FIM
    // ================================================================
    private class TelaFim extends JPanel {
        /**
         * Shows success or failure with a summary, and offers the report file when one was
         * produced.
         */
        private final JLabel icone = new JLabel("", SwingConstants.CENTER);
        private final JLabel titulo = new JLabel("", SwingConstants.CENTER);
        private final JLabel recado = new JLabel("", SwingConstants.CENTER);
        private final UI.BotaoTexto verLog = new UI.BotaoTexto("Ver o relatório");
        private String caminhoLog = null;

        TelaFim() {
            setLayout(new BorderLayout());
            setBackground(UI.FUNDO);

            JPanel c = UI.coluna();
            c.add(Box.createVerticalGlue());

            icone.setFont(UI.fonte(78, Font.BOLD));
            icone.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(icone);
            c.add(UI.espaco(16));

            titulo.setFont(UI.fonte(34, Font.BOLD));
            titulo.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(titulo);
            c.add(UI.espaco(18));

            recado.setFont(UI.fonte(18, Font.PLAIN));
            recado.setForeground(UI.TEXTO);
            recado.setAlignmentX(Component.CENTER_ALIGNMENT);
            c.add(recado);
            c.add(UI.espaco(32));

            UI.Botao fechar = new UI.Botao("Fechar", UI.AZUL);
            // Exits directly without asking. This screen is reached only through terminou, which
            // has already cleared clonagem.
            fechar.addActionListener(e -> { dispose(); System.exit(0); });
            c.add(fechar);
            c.add(UI.espaco(14));

            verLog.addActionListener(e -> abrirLog());
            c.add(verLog);

            c.add(Box.createVerticalGlue());
            add(c, BorderLayout.CENTER);
        }

        void mostrarResultado(boolean ok, String resumo, String log) {
            caminhoLog = log;
            // The report link is hidden when no log path was given.
            verLog.setVisible(log != null);
            if (ok) {
                icone.setText("✔");
                icone.setForeground(UI.VERDE);
                titulo.setText("Pronto!");
                titulo.setForeground(UI.VERDE);
                // resumo is escaped because it is placed inside the label's HTML, where a raw
                // angle bracket would be read as markup.
                recado.setText("<html><div style='text-align:center;width:600px'>" + escapa(resumo) +
                    "<br><br><b>Agora chame um adulto:</b> o HD novo só liga o Windows quando<br>" +
                    "for colocado <b>dentro</b> do computador. Pelo cabo USB ele não dá partida.</div></html>");
            } else {
                icone.setText("✖");
                icone.setForeground(UI.VERMELHO);
                titulo.setText("Não deu certo");
                titulo.setForeground(UI.VERMELHO);
                recado.setText("<html><div style='text-align:center;width:600px'>" + escapa(resumo) +
                    "<br><br>O computador não foi mexido. Chame um adulto e mostre o relatório.</div></html>");
            }
        }
        private void abrirLog() {
            // Opens the file with the desktop's default application. Any failure, including a
            // missing file, shows a dialog with the path instead.
            try { if (caminhoLog != null) Desktop.getDesktop().open(new java.io.File(caminhoLog)); }
            catch (Exception e) { JOptionPane.showMessageDialog(this, "Não consegui abrir:\n" + caminhoLog); }
        }
        private String escapa(String s) {
            // A null summary becomes empty text rather than the word null inside the message.
            if (s == null) return "";
            // & is replaced first. Doing it after the others would turn &lt; into &amp;lt;.
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    // ================================================================
    public static void main(String[] args) {
        // Without admin rights, it first tries to relaunch elevated. If that relaunch reports
        // success, this instance exits and leaves the elevated copy running.
        if (!Sistema.ehAdmin()) {
            if (Sistema.tentarReabrirComoAdmin()) System.exit(0);
            // se não conseguiu, segue — a tela inicial mostra o aviso e bloqueia
        }
        try {
            // If the system look and feel cannot be set, the exception is ignored and Swing keeps
            // its default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) { }
        // Set before any window is created, so text antialiasing follows the system setting.
        System.setProperty("awt.useSystemAAFontSettings", "on");

        // The window is built and shown on the event dispatch thread, where all Swing work in this
        // class happens.
        SwingUtilities.invokeLater(() -> new Dolly().setVisible(true));
    }
}
