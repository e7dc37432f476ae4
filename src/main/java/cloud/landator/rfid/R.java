package cloud.landator.rfid;

// Classe R minima; os layouts sao montados em codigo.
public final class R {
    private R() {
    }
}
