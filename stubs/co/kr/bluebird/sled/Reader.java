/*
 * Substituto simples da pistola (sled) RFID, que nao existe nesta maquina. Nao e o SDK do
 * fabricante: tem so os membros que MainActivity chama e responde nas mensagens que ela le.
 * E um unico aparelho no processo; a conexao sobrevive a atividade e getReader lhe entrega o
 * Handler mais novo. Durante o inventario ele relata as etiquetas "no seu campo": cada linha do
 * arquivo de texto indicado pela propriedade de sistema sled.etiquetas, como a pistola entrega.
 */
package co.kr.bluebird.sled;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Reader {

    private static final Reader PISTOLA = new Reader();

    private Handler handler;
    private boolean conectado;

    private Reader() {
    }

    public static Reader getReader(Context contexto, Handler handler) {
        PISTOLA.handler = handler;
        return PISTOLA;
    }

    public boolean SD_Open() {
        return true;
    }

    public int SD_GetModel() {
        return 1;
    }

    public int SD_GetConnectState() {
        return conectado ? 1 : 0;
    }

    public int SD_Wakeup() {
        handler.obtainMessage(1, 47, 0).sendToTarget();
        return 0;
    }

    public int SD_Connect() {
        conectado = true;
        return 0;
    }

    public int SD_Disconnect() {
        conectado = false;
        return 0;
    }

    public void SD_Close() {
    }

    public int SD_GetBatteryStatus() {
        return 87;   // nivel fixo da bateria, em %
    }

    public int RF_PerformInventory(boolean a, boolean b, boolean c) {
        if (!conectado) {
            return -1;
        }
        String arquivo = System.getProperty("sled.etiquetas");
        if (arquivo != null) {
            try {
                for (String linha : Files.readAllLines(Paths.get(arquivo), StandardCharsets.UTF_8)) {
                    handler.obtainMessage(0, 5, 0, linha).sendToTarget();
                }
            } catch (IOException e) {
                throw new IllegalStateException("sled.etiquetas ilegivel: " + arquivo, e);
            }
        }
        return 0;
    }

    public int RF_StopInventory() {
        return 0;
    }
}
