/*
 * Drives the real MainActivity under Robolectric against the stub Reader and checks what the
 * screen shows. Each test starts from a freshly set-up activity and feeds the gun by one of two
 * routes: tag lines written to a temporary file that the stub's inventory replays, or raw event
 * messages posted to the activity's own Handler. The main looper is drained before any view is
 * read. Labels and counters are read from private fields by reflection, and buttons are found by
 * their visible label. The tag-file property is cleared after each test.
 */
package cloud.landator.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both tags decode to the same barcode, 7891234123459, and differ only in serial (1 versus 2),
     * so they are two pieces under one code.
     */
    private static final String EPC_A = SgtinTest.epc(5, 7891234, 12345, 1);
    private static final String EPC_B = SgtinTest.epc(5, 7891234, 12345, 2);
    /**
     * SgtinTest decodes this to barcode 80614141123458 with serial 6789.
     */
    private static final String GTIN14 = "3074257BF7194E4000001A85";
    /**
     * Its header is not the SGTIN-96 one, so the list is expected to show it as a raw EPC line.
     */
    private static final String OUTRO = "E28011606000020000000001";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    private ActivityController<MainActivity> controle;
    private MainActivity atividade;

    @Before
    public void abrir() {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        atividade = controle.get();
        // Draining here lets the stub's wakeup reply be handled before any test asserts the
        // connected screen; the stub posts that reply as event 47 with value 0.
        esperar();
    }

    @After
    public void fechar() {
        controle.pause().stop().destroy();
        // Once this is cleared, the stub's inventory reports no tags in any test that never calls
        // ler.
        System.clearProperty("sled.etiquetas");
    }

    @Test
    public void abreMostrandoATela() {
        List<String> textos = new ArrayList<>();
        for (TextView v : IniciarApp.vistas(atividade.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            textos.add(v.getText().toString());
        }
        // The order follows a depth-first walk of the content view. The second line carries the
        // stub's fixed 87% battery, and the "0" counters show that nothing has been read yet.
        assertEquals(Arrays.asList(
                "Landator \u00b7 Conferencia",
                "\u25cf RFR900  87%",
                "0",
                "pecas lidas (etiquetas diferentes)",
                "o radio ouviu 0 vezes (a conta acima ignora repeticao)",
                "LER",
                "ZERAR",
                "Nenhuma etiqueta lida ainda.\nAperte o gatilho da pistola\napontando para as pecas.",
                "Conectado. Aperte o gatilho para ler.   v0.1.0"), textos);
    }

    @Test
    public void seguraAPistolaSoEnquantoVisivel() {
        // The reading started here must end with the stop. After stop, the label is back to LER
        // and the status says stopped. After start, the gun reconnects and the battery is shown
        // again.
        botao("LER").performClick();
        controle.stop();
        esperar();
        assertEquals("Parado.   v0.1.0", texto("tvStatus"));
        assertEquals("LER", texto("btnLer"));

        controle.start();
        esperar();
        assertEquals("Conectado. Aperte o gatilho para ler.   v0.1.0", texto("tvStatus"));
        assertEquals("\u25cf RFR900  87%", texto("tvPistola"));
    }

    @Test
    public void botaoLerIniciaEParaELeituraESoFuncionaConectado() {
        Button ler = botao("LER");
        assertTrue(ler.isEnabled());
        ler.performClick();
        esperar();
        assertEquals("PARAR", ler.getText().toString());
        assertEquals("Lendo...   v0.1.0", texto("tvStatus"));

        ler.performClick();
        esperar();
        assertEquals("LER", ler.getText().toString());
        assertEquals("Parado.   v0.1.0", texto("tvStatus"));

        // Event 51 marks the gun as disconnected, after which the LER button is expected to be
        // disabled.
        pistola(51, 0);
        assertFalse(ler.isEnabled());
        assertEquals("\u25cf Pistola desconectada", texto("tvPistola"));
        assertEquals("Pistola desconectada.   v0.1.0", texto("tvStatus"));
    }

    @Test
    public void gatilhoEEventosDaPistola() {
        // The activity is expected to treat these codes as follows: 41 is trigger pressed, 42 is
        // released, 46 is reading interrupted with the reason in the value, and 43 is the battery
        // level in percent.
        pistola(41, 0);
        assertEquals("PARAR", texto("btnLer"));
        pistola(42, 0);
        assertEquals("LER", texto("btnLer"));
        assertEquals("Parado.   v0.1.0", texto("tvStatus"));

        pistola(41, 0);
        pistola(46, 3);
        assertEquals("LER", texto("btnLer"));
        assertEquals("Leitura interrompida pela pistola (motivo 3).   v0.1.0", texto("tvStatus"));

        pistola(43, 55);
        assertEquals("\u25cf RFR900  55%", texto("tvPistola"));
    }

    @Test
    public void errosDaPistola() {
        // Values 101 and -1 lie outside 0..100 and must leave 87% on screen. Event 47 with a
        // nonzero value is a failed wakeup, after which trigger presses are refused.
        pistola(43, 101);
        pistola(43, -1);
        assertEquals("\u25cf RFR900  87%", texto("tvPistola"));

        pistola(47, 5);
        assertEquals("\u25cf Pistola desconectada", texto("tvPistola"));
        assertEquals("Wakeup falhou: 5   v0.1.0", texto("tvStatus"));

        pistola(41, 0);
        assertEquals("LER", texto("btnLer"));
        assertEquals("Sem conexao com a pistola.   v0.1.0", texto("tvStatus"));
    }

    @Test
    public void contaEtiquetasDiferentes() throws IOException {
        // The same EPC in lower case with padding counts once. The 28-digit line and "XYZ" count
        // as radio hits but not as tags. That gives 2 tags out of 5 hits, and two tones, as many
        // as the distinct tags.
        ler(EPC_A + ";rssi:-52.5", "  " + EPC_A.toLowerCase() + " ;rssi:-50", "E200" + EPC_A,
                "XYZ;rssi:-40", EPC_B + ";rssi:-60");
        assertEquals("2", texto("tvTotal"));
        assertEquals("o radio ouviu 5 vezes (a conta acima ignora repeticao)", texto("tvLeituras"));
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void agrupaPorCodigoDeBarrasComMaisPecasPrimeiro() throws IOException {
        // EPC_A and EPC_B share a barcode, so it is listed first with 2. The other two have 1
        // each, and the columns are padded to a fixed width.
        ler(GTIN14, OUTRO, EPC_A, EPC_B);
        assertEquals("COD. BARRAS     PECAS\n"
                + "7891234123459       2\n"
                + "80614141123458      1\n"
                + "EPC " + OUTRO + "     1\n", texto("tvLista"));
    }

    @Test
    public void listaMostraNoMaximo150Codigos() throws IOException {
        // These are 152 distinct 24-digit codes starting with E2, none with an SGTIN-96 header.
        // The list holds a header, 150 codes and one summary line, so 152 lines, with the 2 left
        // over counted in the summary.
        String[] linhas = new String[152];
        for (int i = 0; i < linhas.length; i++) {
            linhas[i] = String.format("E2%022X", i);
        }
        ler(linhas);
        String[] lista = texto("tvLista").split("\n");
        assertEquals(152, lista.length);
        assertEquals("... e mais 2 codigos", lista[151]);
    }

    @Test
    public void zerarPedeConfirmacaoSoQuandoHaLeituras() throws IOException {
        // With nothing read, ZERAR resets at once without a dialog. Once a tag is in, it asks
        // first, and the negative button keeps the count.
        botao("ZERAR").performClick();
        esperar();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Contagem zerada.   v0.1.0", texto("tvStatus"));

        ler(EPC_A);
        botao("ZERAR").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar();
        assertEquals("1", texto("tvTotal"));

        botao("ZERAR").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals("0", texto("tvTotal"));
        assertEquals("o radio ouviu 0 vezes (a conta acima ignora repeticao)", texto("tvLeituras"));
    }

    /** Poe as linhas no campo da pistola e le com o botao LER. */
    private void ler(String... linhas) throws IOException {
        // Each call makes a new file and points the property at it, so a later call replays only
        // its own lines. The stub reads the file on every inventory and posts one message per
        // line.
        File arquivo = pasta.newFile();
        Files.write(arquivo.toPath(), Arrays.asList(linhas));
        System.setProperty("sled.etiquetas", arquivo.getPath());
        botao("LER").performClick();
        esperar();
    }

    /** Envia um evento da pistola (what 1) ao Handler que a atividade deu ao Reader. */
    private void pistola(int evento, int valor) {
        ((Handler) campo("handler")).obtainMessage(1, evento, valor).sendToTarget();
        // The message only reaches the activity during this drain, because sendToTarget just
        // queues it on the main looper. Its shape (what 1, event in arg1, value in arg2) matches
        // what the stub posts from SD_Wakeup.
        esperar();
    }

    private static void esperar() {
        // One second of virtual time runs every queued message and any delayed one due within that
        // second; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String texto(String nome) {
        return ((TextView) campo(nome)).getText().toString();
    }

    private Object campo(String nome) {
        try {
            // getDeclaredField sees private fields declared on MainActivity itself, not inherited
            // ones.
            Field f = MainActivity.class.getDeclaredField(nome);
            f.setAccessible(true);
            return f.get(atividade);
        } catch (ReflectiveOperationException e) {
            // Wrapping in AssertionError makes a renamed field show up as a test failure carrying
            // the cause.
            throw new AssertionError(e);
        }
    }

    private Button botao(String rotulo) {
        for (TextView v : IniciarApp.vistas(atividade.findViewById(android.R.id.content), new ArrayList<TextView>())) {
            // Buttons are matched by their current label, so while reading, the LER button is
            // found only as PARAR.
            if (v instanceof Button && v.getText().toString().equals(rotulo)) {
                return (Button) v;
            }
        }
        throw new AssertionError("sem botao " + rotulo);
    }
}
