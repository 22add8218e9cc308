package dolly;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Peças visuais compartilhadas por todas as telas: cores, tipografia,
 * botões estilizados, cartões e os desenhos vetoriais da ovelha e do HD.
 */
public final class UI {

    // ── Paleta ───────────────────────────────────────────────────────────
    public static final Color FUNDO      = new Color(0xF1F5FC);
    public static final Color CARTAO     = Color.WHITE;
    public static final Color TEXTO      = new Color(0x18263B);
    public static final Color SUAVE      = new Color(0x7D8CA3);
    public static final Color AZUL       = new Color(0x2F7BF6);
    public static final Color VERDE      = new Color(0x1FA45C);
    public static final Color VERMELHO   = new Color(0xE0402B);
    public static final Color LARANJA    = new Color(0xF29C1F);
    public static final Color BORDA      = new Color(0xD7E0EE);
    public static final Color LA         = new Color(0xFFFFFF);
    public static final Color LA_BORDA   = new Color(0xC7D3E6);
    public static final Color ESCURO     = new Color(0x3A4A63);

    private UI() { }

    /** Fonte padrão do programa. */
    public static Font fonte(int tamanho, int estilo) {
        return new Font("Segoe UI", estilo, tamanho);
    }

    /** Título grande centralizado. */
    public static JLabel titulo(String texto) {
        JLabel label = new JLabel(texto, SwingConstants.CENTER);
        label.setFont(fonte(34, Font.BOLD));
        label.setForeground(TEXTO);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        return label;
    }

    /** Texto auxiliar cinza abaixo do título. */
    public static JLabel subtitulo(String texto) {
        JLabel label = new JLabel(texto, SwingConstants.CENTER);
        label.setFont(fonte(19, Font.PLAIN));
        label.setForeground(SUAVE);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        return label;
    }

    /** Coluna vertical com o fundo padrão e margens internas. */
    public static JPanel coluna() {
        JPanel painel = new JPanel();
        painel.setLayout(new BoxLayout(painel, BoxLayout.Y_AXIS));
        painel.setBackground(FUNDO);
        painel.setBorder(BorderFactory.createEmptyBorder(28, 48, 28, 48));
        return painel;
    }

    /** Espaçador vertical. */
    public static Component espaco(int altura) {
        // Width 1 keeps the spacer from widening the column.
        return Box.createRigidArea(new Dimension(1, altura));
    }

    // ── Botão arredondado ────────────────────────────────────────────────
    /** Botão colorido com cantos arredondados que escurece ao passar o mouse. */
    public static class Botao extends JButton {
        private final Color cor;
        private boolean sobre = false;

        public Botao(String texto, Color cor) {
            super(texto);
            this.cor = cor;
            setFont(fonte(22, Font.BOLD));
            setForeground(Color.WHITE);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setAlignmentX(Component.CENTER_ALIGNMENT);
            // Minimum equals preferred; in a BoxLayout the button can stretch to 520 wide but its
            // height stays at 66.
            Dimension tamanho = new Dimension(320, 66);
            setPreferredSize(tamanho);
            setMinimumSize(tamanho);
            setMaximumSize(new Dimension(520, 66));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { sobre = true; repaint(); }
                @Override public void mouseExited(MouseEvent e)  { sobre = false; repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy so the antialias hint and fill colour do not carry over to the
            // Graphics that super.paintComponent then uses for the text.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color base = cor;
            // A disabled button is always grey, even while the mouse is over it.
            if (!isEnabled()) base = new Color(0xC3CCDA);
            else if (sobre) base = base.darker();
            g2.setColor(base);
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), 18, 18));
            g2.dispose();
            // Runs after the fill so the label is drawn on top of the rounded shape; content-area
            // filling is off, so Swing paints no rectangle over the corners.
            super.paintComponent(g);
        }
    }

    // ── Botão de texto simples ───────────────────────────────────────────
    /** Botão discreto (só texto) para ações secundárias. */
    public static class BotaoTexto extends JButton {
        public BotaoTexto(String texto) {
            super(texto);
            setFont(fonte(16, Font.PLAIN));
            setForeground(SUAVE);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setAlignmentX(Component.CENTER_ALIGNMENT);
        }
    }

    // ── Cartão branco ────────────────────────────────────────────────────
    /** Painel branco com borda fina e cantos arredondados. */
    public static class Cartao extends JPanel {
        private Color borda = BORDA;
        public Cartao(LayoutManager layout) {
            super(layout);
            // Non-opaque so the parent's background shows in the corners outside the rounded
            // shape.
            setOpaque(false);
        }
        public void setCorBorda(Color c) { this.borda = c; repaint(); }
        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(CARTAO);
            // Width and height minus 1 keep the fill inside the component's bounds.
            g2.fill(new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, 18, 18));
            g2.setColor(borda);
            g2.setStroke(new BasicStroke(2f));
            // The 2px stroke is centred on the path, so insetting by 1 keeps the whole border
            // inside the bounds.
            g2.draw(new RoundRectangle2D.Float(1, 1, getWidth() - 3, getHeight() - 3, 18, 18));
            g2.dispose();
            super.paintComponent(g);
        }
    }

    // ── Desenho vetorial da Dolly ────────────────────────────────────────
    /**
     * Desenha a ovelha no quadrado (x, y, tamanhoQuadrado). Também usada
     * para gerar o ícone da janela.
     *
     * tamanhoQuadrado define o tamanho do quadrado de referência; os elementos são dimensionados proporcionalmente
     */
    public static void desenhaOvelha(Graphics2D g, int x, int y, int tamanhoQuadrado) {
        // Leaves the caller's Graphics2D with this hint, colour and stroke changed.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Coordinates below are in a 0–100 grid; with tamanhoQuadrado 200, s is 2 and ball {45,
        // 27, 38} becomes a 76px circle at (x+52, y+16).
        double s = tamanhoQuadrado / 100.0; // fator a partir das proporções abaixo

        // patas
        g.setColor(ESCURO);
        g.setStroke(new BasicStroke((float) (6 * s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Legs are drawn before the body so the wool covers their upper ends.
        g.drawLine(pos(x, 40, s), pos(y, 56, s), pos(x, 37, s), pos(y, 74, s));
        g.drawLine(pos(x, 58, s), pos(y, 56, s), pos(x, 61, s), pos(y, 74, s));

        // corpo felpudo: união de várias bolas de lã
        double[][] bolas = {           // cx, cy, diâmetro
                {26, 36, 34}, {45, 27, 38}, {64, 34, 34}, {36, 48, 32}, {56, 48, 32}
        };
        // Merging the balls into one Area lets draw() trace only the outer outline, not each
        // circle's overlap.
        Area corpo = new Area();
        for (double[] b : bolas) {
            corpo.add(new Area(new Ellipse2D.Double(
                    x + (b[0] - b[2] / 2) * s, y + (b[1] - b[2] / 2) * s, b[2] * s, b[2] * s)));
        }
        g.setColor(LA);
        g.fill(corpo);
        g.setColor(LA_BORDA);
        g.setStroke(new BasicStroke((float) (2.5 * s)));
        g.draw(corpo);

        // orelha, cabeça e olho
        g.setColor(ESCURO);
        // Ear is filled before the head so the head overlaps it.
        g.fill(new Ellipse2D.Double(x + 66 * s, y + 22 * s, 16 * s, 10 * s));
        g.fill(new Ellipse2D.Double(x + 68 * s, y + 25 * s, 26 * s, 30 * s));
        g.setColor(Color.WHITE);
        g.fill(new Ellipse2D.Double(x + 82 * s, y + 33 * s, 6 * s, 6 * s));
    }

    /**
     * Rounds the scaled offset to the nearest pixel: base 10, valor 37, s 0.5 gives 10 + 19 = 29.
     */
    private static int pos(int base, double valor, double s) {
        return base + (int) Math.round(valor * s);
    }

    /** Gera uma imagem quadrada da Dolly para usar como ícone da janela. */
    public static BufferedImage icone(int tamanho) {
        // ARGB keeps the area outside the sheep transparent.
        BufferedImage img = new BufferedImage(tamanho, tamanho, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // The sheep only fills about y 8–74 of its grid, so the 12% offset moves it down; the int
        // casts truncate, e.g. tamanho 32 gives (0, 3, 30).
        desenhaOvelha(g, (int) (tamanho * 0.02), (int) (tamanho * 0.12), (int) (tamanho * 0.96));
        g.dispose();
        return img;
    }

    // ── Desenho vetorial do HD ───────────────────────────────────────────
    /**
     * Desenha um HD arredondado na cor indicada, com um disco claro ao centro.
     * Com {@code comCabo} = true acrescenta um conector e um cabo saindo
     * pela direita. (x, y) é o canto superior esquerdo.
     */
    public static void desenhaHD(Graphics2D g, int x, int y, int largura, int altura, Color cor, boolean comCabo) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // cor colours the drive body as well as the connector.
        g.setColor(cor);
        g.fill(new RoundRectangle2D.Float(x, y, largura, altura, 10, 10));
        g.setColor(new Color(255, 255, 255, 220));
        // Radius is a third of the shorter side: 90×60 gives raio 20 and a hub 13px wide starting
        // 6px left of centre.
        int cx = x + largura / 2, cy = y + altura / 2, raio = Math.min(largura, altura) / 3;
        // At least 2px, growing with width: 88px wide gives 4px.
        g.setStroke(new BasicStroke(Math.max(2f, largura / 22f)));
        g.drawOval(cx - raio, cy - raio, raio * 2, raio * 2);
        g.fillOval(cx - raio / 3, cy - raio / 3, raio * 2 / 3, raio * 2 / 3);

        if (comCabo) {
            g.setColor(cor);
            // The connector and cable are drawn right of x + largura, outside the given box;
            // largura 80 needs 16 + 20 = 36px of room.
            int larguraConector = Math.max(6, largura / 5), alturaConector = Math.max(5, altura / 6);
            g.fillRoundRect(x + largura, cy - alturaConector / 2, larguraConector, alturaConector, 3, 3);
            g.setStroke(new BasicStroke(Math.max(2f, largura / 26f)));
            g.drawLine(x + largura + larguraConector, cy, x + largura + larguraConector + largura / 4, cy);
        }
    }
}
