/*
 * Counts the distinct RFID tags a sled reader picks up and shows them grouped by barcode. The
 * reader is opened in onStart and closed in onStop. Its callbacks arrive as Messages on
 * SledHandler, which passes them to aoReceberMensagem: a wakeup result leads to SD_Connect,
 * trigger press and release start and stop the inventory, and each tag read goes to
 * processarLeitura. Reads are deduplicated by EPC in etiquetas, and each new EPC is decoded once
 * with Sgtin.decodificar. Every state change goes through agendarTela, which merges redraws so
 * that desenharTela runs at most once per INTERVALO_TELA_MS.
 */
package cloud.landator.rfid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.kr.bluebird.sled.Reader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity {

    private static final String VERSAO = "0.1.0";

    private static final long INTERVALO_TELA_MS = 150;   // redesenha a tela no maximo a cada 150 ms (nao a cada leitura)
    private static final int MAX_LINHAS_LISTA = 150;     // limite de linhas mostradas na lista

    /**
     * Both handlers are built during construction on the main thread without a Looper argument, so
     * reader messages and delayed redraws run on the UI thread and can touch the views and
     * counters without locking.
     */
    private final Handler handler = new SledHandler(this);
    private final Handler relogio = new Handler();

    private Reader reader;
    private ToneGenerator tom;

    /**
     * Tracks whether SD_Open succeeded, so fecharPistola calls SD_Close only for a reader that was
     * actually opened.
     */
    private boolean aberto;
    private boolean conectado;
    private boolean lendo;
    /**
     * -1 means no valid level has been received yet; desenharTela then hides the percentage.
     */
    private int bateria = -1;
    private String modelo = "";

    /**
     * Keyed by the normalized 24-character EPC, so the map size is the unique-tag total shown on
     * screen. Insertion order is kept, which fixes the order of groups that tie in the sorted
     * list.
     */
    private final LinkedHashMap<String, Etiqueta> etiquetas = new LinkedHashMap<>();
    private int leiturasDoRadio;          // total de leituras que o radio ouviu (inclui repeticao)
    private String diagnostico = "";
    private boolean telaPendente;

    private TextView tvPistola;
    private TextView tvTotal;
    private TextView tvLeituras;
    private TextView tvLista;
    private TextView tvStatus;
    private Button btnLer;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Creating a ToneGenerator can throw on devices without audio resources; tom then stays
        // null and bipeNovaEtiqueta stays silent.
        try {
            tom = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
        } catch (RuntimeException semSom) {
            tom = null;
        }
        // construirTela assigns the TextView and Button fields that desenharTela writes to, so it
        // must run first.
        construirTela();
        desenharTela();
    }

    @Override
    protected void onStart() {
        super.onStart();
        abrirPistola();
    }

    @Override
    protected void onStop() {
        fecharPistola();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any redraw still queued on relogio so atualizarTela does not run after the
        // activity is destroyed.
        relogio.removeCallbacks(atualizarTela);
        if (tom != null) {
            tom.release();
            tom = null;
        }
        super.onDestroy();
    }

    private void abrirPistola() {
        // Runs on every onStart, paired with fecharPistola in onStop, so the reader is held only
        // while the activity is visible.
        reader = Reader.getReader(this, handler);
        if (reader == null) {
            definirDiagnostico("Pistola indisponivel neste aparelho (Reader nulo).");
            marcarConectado(false);
            return;
        }
        aberto = reader.SD_Open();
        if (!aberto) {
            definirDiagnostico("SD_Open falhou. Encaixe o EF401 na pistola e ligue a pistola.");
            marcarConectado(false);
            return;
        }
        // Any SD_GetModel result other than 1 is shown as the second model name.
        modelo = reader.SD_GetModel() == 1 ? "RFR900" : "RFR901";

        if (reader.SD_GetConnectState() == 1) {
            marcarConectado(true);
            definirDiagnostico("Pistola ja estava conectada.");
        } else {
            // Connecting is finished asynchronously: the wakeup result comes back as a sled
            // message with arg1 47, and aoReceberMensagemSled then calls SD_Connect.
            definirDiagnostico("Conectando... SD_Wakeup=" + reader.SD_Wakeup());
            marcarConectado(false);
        }
    }

    private void fecharPistola() {
        if (reader == null) {
            return;
        }
        // Inventory is stopped before disconnecting and closing, so the reader is shut down in the
        // reverse order from how it was started.
        if (lendo) {
            pararLeitura();
        }
        if (reader.SD_GetConnectState() == 1) {
            reader.SD_Disconnect();
        }
        if (aberto) {
            reader.SD_Close();
            aberto = false;
        }
        conectado = false;
    }

    private void marcarConectado(boolean estaConectado) {
        conectado = estaConectado;
        // The battery level is refreshed only on connect, and only if it lies in 0..100; otherwise
        // the last known value stays.
        if (estaConectado) {
            if (reader != null) {
                int nivel = reader.SD_GetBatteryStatus();
                if (nivel >= 0 && nivel <= 100) {
                    bateria = nivel;
                }
            }
        } else {
            // A lost connection cannot still be reading, so lendo is cleared and the button goes
            // back to LER.
            lendo = false;
        }
        agendarTela();
    }

    private void iniciarLeitura() {
        if (reader == null || !conectado) {
            definirDiagnostico("Sem conexao com a pistola.");
            return;
        }
        // Ignores a second start, for example a trigger press while the on-screen button has
        // already started reading.
        if (lendo) {
            return;
        }
        int codigo = reader.RF_PerformInventory(false, false, true);
        if (codigo == 0) {
            // lendo is set only when the call returns 0; any other code is shown in the footer and
            // the state is left as it was.
            lendo = true;
            definirDiagnostico("Lendo...");
        } else {
            definirDiagnostico("RF_PerformInventory=" + codigo);
        }
        agendarTela();
    }

    private void pararLeitura() {
        if (reader == null) {
            return;
        }
        int codigo = reader.RF_StopInventory();
        // lendo is cleared whatever the return code is; 0 and -11 both count as a normal stop, and
        // other codes are only reported.
        lendo = false;
        if (codigo == 0 || codigo == -11) {
            definirDiagnostico("Parado.");
        } else {
            definirDiagnostico("RF_StopInventory=" + codigo);
        }
        agendarTela();
    }

    // ---------- Eventos da pistola ----------

    private void aoReceberMensagem(Message m) {
        // what 0 carries tag data and what 1 carries sled events; every other message is dropped.
        switch (m.what) {
            case 0:
                // Cada tag lida chega como String "EPC;rssi:...".
                if (m.arg1 == 5
                        && m.arg2 == 0
                        && m.obj instanceof String) {
                    // Only messages with arg1 5, arg2 0 and a String payload are counted; other
                    // combinations under what 0 are ignored.
                    processarLeitura((String) m.obj);
                }
                break;
            case 1:
                aoReceberMensagemSled(m);
                break;
            default:
                break;
        }
    }

    private void aoReceberMensagemSled(Message m) {
        switch (m.arg1) {
            case 41: // gatilho apertado
                iniciarLeitura();
                break;
            case 42: // gatilho solto
                if (lendo) {
                    pararLeitura();
                }
                break;
            case 46: // inventario parado pela pistola
                lendo = false;
                // definirDiagnostico also schedules a redraw, so the button label changes back to
                // LER.
                definirDiagnostico("Leitura interrompida pela pistola (motivo " + m.arg2 + ").");
                break;
            case 47: // resultado do wakeup
                if (m.arg2 == 0) {
                    // Runs only after a successful wakeup (arg2 0). A return code of 0 or -10 both
                    // count as connected.
                    int codigo = reader.SD_Connect();
                    if (codigo == 0 || codigo == -10) {
                        marcarConectado(true);
                        definirDiagnostico("Conectado. Aperte o gatilho para ler.");
                    } else {
                        marcarConectado(false);
                        definirDiagnostico("SD_Connect=" + codigo);
                    }
                } else {
                    marcarConectado(false);
                    definirDiagnostico("Wakeup falhou: " + m.arg2);
                }
                break;
            case 51: // pistola desconectada
                marcarConectado(false);
                definirDiagnostico("Pistola desconectada.");
                break;
            case 43: // nivel de bateria
                if (m.arg2 >= 0 && m.arg2 <= 100) {
                    bateria = m.arg2;
                    agendarTela();
                }
                break;
            default:
                break;
        }
    }

    // ---------- Contagem ----------

    private void processarLeitura(String dados) {
        // Counted before any validation, so malformed or repeated reads still add to the raw total
        // but never to the unique count.
        leiturasDoRadio++;

        // O EPC vem antes do primeiro ';'; dos campos seguintes so o rssi e usado.
        int pv = dados.indexOf(';');
        // For example, "E2801160600002;rssi:-55.2" gives the EPC "E2801160600002" and rssi -55.2.
        // If there are several rssi fields, the last one that parses wins; an unparsable one
        // leaves NaN.
        String epc;
        double rssi = Double.NaN;
        if (pv >= 0) {
            epc = dados.substring(0, pv);
            for (String campo : dados.substring(pv + 1).split(";")) {
                if (campo.startsWith("rssi:")) {
                    try {
                        rssi = Double.parseDouble(campo.substring(5).trim());
                    } catch (NumberFormatException ignorado) {
                    }
                }
            }
        } else {
            epc = dados;
        }
        // Trimming and upper-casing with Locale.ROOT make "e280…" and "E280…" the same key,
        // without locale-specific case rules.
        epc = epc.trim().toUpperCase(Locale.ROOT);

        if (!epc.isEmpty() && epc.matches("[0-9A-F]+")) {                 // so EPC em hex de verdade
            // com 28 caracteres, descarta os 4 primeiros para ficar com os 24 do EPC
            if (epc.length() == 28) {
                epc = epc.substring(4);
            }
            Etiqueta e = etiquetas.get(epc);
            if (e == null) {
                e = new Etiqueta(epc, Sgtin.decodificar(epc));
                etiquetas.put(epc, e);
                // Beeps only the first time an EPC is seen; later reads of the same tag are
                // silent.
                bipeNovaEtiqueta();
            }
            e.leituras++;
            // melhorRssi starts at negative infinity, so the first parsed value always replaces
            // it; NaN never does.
            if (!Double.isNaN(rssi) && rssi > e.melhorRssi) {
                e.melhorRssi = rssi;
            }
            agendarTela();
        } else {
            agendarTela();
        }
    }

    private void bipeNovaEtiqueta() {
        if (tom != null) {
            tom.startTone(ToneGenerator.TONE_PROP_BEEP, 60);
        }
    }

    // ---------- Tela ----------

    private final Runnable atualizarTela = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before drawing so that an event during or after this redraw can
            // schedule the next one.
            telaPendente = false;
            desenharTela();
        }
    };

    private void agendarTela() {
        // Merges bursts of events: 100 reads within 150 ms cause one post and one redraw, not 100.
        if (!telaPendente) {
            telaPendente = true;
            relogio.postDelayed(atualizarTela, INTERVALO_TELA_MS);
        }
    }

    private void definirDiagnostico(String texto) {
        diagnostico = texto;
        agendarTela();
    }

    private void desenharTela() {
        // Pistola / bateria
        String texto;
        int cor;
        if (conectado) {
            texto = "\u25cf " + (modelo.isEmpty() ? "Pistola" : modelo)
                    + (bateria >= 0 ? "  " + bateria + "%" : "");
            cor = Color.rgb(22, 128, 61);
        } else {
            texto = "\u25cf Pistola desconectada";
            cor = Color.rgb(185, 28, 28);
        }
        tvPistola.setText(texto);
        tvPistola.setTextColor(cor);

        // Total de pecas unicas
        tvTotal.setText(String.valueOf(etiquetas.size()));
        tvLeituras.setText("o radio ouviu " + leiturasDoRadio + " vezes (a conta acima ignora repeticao)");

        // Lista agrupada por codigo de barras
        LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
        for (Etiqueta e : etiquetas.values()) {
            String chave = e.sgtin != null ? e.sgtin.codigo : "?" + e.epc;
            Integer atual = grupos.get(chave);
            grupos.put(chave, atual == null ? 1 : atual + 1);
        }
        List<Map.Entry<String, Integer>> linhas = new ArrayList<>(grupos.entrySet());
        // Collections.sort is stable, so groups with equal counts keep the order in which they
        // were first read.
        Collections.sort(linhas, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());  // mais pecas primeiro
            }
        });

        StringBuilder sb = new StringBuilder();
        if (linhas.isEmpty()) {
            sb.append("Nenhuma etiqueta lida ainda.\nAperte o gatilho da pistola\napontando para as pecas.");
        } else {
            // Fixed-width columns (key left-aligned in 15 characters, count in 5) stay aligned
            // because tvLista uses a monospace font.
            sb.append(String.format(Locale.US, "%-15s %5s%n", "COD. BARRAS", "PECAS"));
            int i = 0;
            Iterator<Map.Entry<String, Integer>> it = linhas.iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> g = it.next();
                // The check fires on the 151st entry. With 160 groups, 150 lines are printed and
                // then "... e mais 10 codigos".
                if (i++ >= MAX_LINHAS_LISTA) {
                    sb.append("... e mais ").append(linhas.size() - MAX_LINHAS_LISTA).append(" codigos\n");
                    break;
                }
                String chave = g.getKey();
                if (chave.startsWith("?")) {
                    chave = "EPC " + chave.substring(1);
                }
                sb.append(String.format(Locale.US, "%-15s %5d%n", chave, g.getValue()));
            }
        }
        tvLista.setText(sb.toString());

        btnLer.setText(lendo ? "PARAR" : "LER");
        // The button is disabled whenever there is no connection, so it cannot start an inventory
        // without a reader.
        btnLer.setEnabled(conectado);
        tvStatus.setText(diagnostico + "   v" + VERSAO);
    }

    private void pedirParaZerar() {
        // When nothing has been read, the count is reset at once with no confirmation dialog;
        // Cancelar only closes the dialog.
        if (etiquetas.isEmpty()) {
            zerar();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Zerar a contagem?")
                .setMessage("Vai apagar as " + etiquetas.size() + " etiquetas lidas.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Zerar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        zerar();
                    }
                })
                .show();
    }

    private void zerar() {
        etiquetas.clear();
        leiturasDoRadio = 0;
        definirDiagnostico("Contagem zerada.");
        // Draws at once so the cleared list appears immediately; the redraw that
        // definirDiagnostico schedules later repeats the same content.
        desenharTela();
    }

    // ---------- Layout ----------

    private void construirTela() {
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Color.rgb(244, 246, 248));
        raiz.setPadding(dp(12), dp(10), dp(12), dp(8));

        // Barra superior: pistola
        LinearLayout topo = new LinearLayout(this);
        topo.setOrientation(LinearLayout.HORIZONTAL);
        topo.setGravity(Gravity.CENTER_VERTICAL);
        TextView marca = texto("Landator \u00b7 Conferencia", 15, true, Color.rgb(31, 41, 55));
        // Width 0 with weight 1 makes the title take all the free space, which pushes tvPistola to
        // the right edge.
        topo.addView(marca, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tvPistola = texto("", 13, true, Color.GRAY);
        topo.addView(tvPistola);
        raiz.addView(topo);

        // Pecas lidas
        tvTotal = texto("0", 76, true, Color.rgb(11, 95, 255));
        tvTotal.setGravity(Gravity.CENTER);
        raiz.addView(tvTotal);

        TextView rotulo = texto("pecas lidas (etiquetas diferentes)", 13, false, Color.rgb(75, 85, 99));
        rotulo.setGravity(Gravity.CENTER);
        raiz.addView(rotulo);

        tvLeituras = texto("", 11, false, Color.rgb(107, 114, 128));
        tvLeituras.setGravity(Gravity.CENTER);
        raiz.addView(tvLeituras);

        // Botoes
        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        // The same LayoutParams object is reused for both buttons, so they split the row equally
        // with the same margins.
        LinearLayout.LayoutParams parametrosBotao = new LinearLayout.LayoutParams(0, dp(52), 1);
        parametrosBotao.setMargins(dp(4), dp(8), dp(4), dp(8));

        btnLer = new Button(this);
        btnLer.setText("LER");
        btnLer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lendo) {
                    pararLeitura();
                } else {
                    iniciarLeitura();
                }
            }
        });
        barra.addView(btnLer, parametrosBotao);

        Button btnZerar = new Button(this);
        btnZerar.setText("ZERAR");
        btnZerar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pedirParaZerar();
            }
        });
        barra.addView(btnZerar, parametrosBotao);
        raiz.addView(barra);

        // Lista agrupada
        ScrollView rolagem = new ScrollView(this);
        tvLista = texto("", 14, false, Color.rgb(17, 24, 39));
        tvLista.setTypeface(Typeface.MONOSPACE);
        rolagem.addView(tvLista);
        // Height 0 with weight 1 gives the scrolling list all the remaining height, which keeps
        // the footer at the bottom.
        raiz.addView(rolagem, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Rodape
        tvStatus = texto("", 11, false, Color.rgb(107, 114, 128));
        raiz.addView(tvStatus);

        setContentView(raiz);
    }

    private TextView texto(String t, int sp, boolean negrito, int cor) {
        TextView tv = new TextView(this);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(cor);
        if (negrito) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    private int dp(int valor) {
        float escala = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example, 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
        return (int) (valor * escala + 0.5f);
    }

    // ---------- Modelos ----------

    private static final class Etiqueta {
        final String epc;
        /**
         * sgtin is null when the EPC is not SGTIN-96. desenharTela then groups the tag by its raw
         * EPC.
         */
        final Sgtin sgtin;
        int leituras;
        double melhorRssi = Double.NEGATIVE_INFINITY;

        Etiqueta(String epc, Sgtin sgtin) {
            this.epc = epc;
            this.sgtin = sgtin;
        }
    }

    /**
     * Holds the activity only weakly, so the reader's reference to this handler does not keep a
     * finished activity alive; messages that arrive after the activity has been collected are
     * dropped.
     */
    private static final class SledHandler extends Handler {
        private final WeakReference<MainActivity> alvo;

        SledHandler(MainActivity atividade) {
            alvo = new WeakReference<>(atividade);
        }

        @Override
        public void handleMessage(Message m) {
            MainActivity atividade = alvo.get();
            if (atividade != null) {
                atividade.aoReceberMensagem(m);
            }
        }
    }
}
