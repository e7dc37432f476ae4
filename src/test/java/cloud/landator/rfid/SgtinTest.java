/*
 * Checks SGTIN-96 decoding into a barcode and a serial, using epc to build inputs bit by bit so
 * that every partition's widths get exercised. MainActivityTest reuses epc for its tags.
 */
package cloud.landator.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import org.junit.Test;

public class SgtinTest {

    /** Bits do prefixo da empresa por particao, pela norma SGTIN-96. */
    private static final int[] BITS_PREFIXO = {40, 37, 34, 30, 27, 24, 20};

    /** Monta um EPC SGTIN-96 (header 0x30, filtro 1) com as larguras da particao. */
    static String epc(int particao, long prefixo, long ref, long serial) {
        // From the top, the fields are an 8-bit header, 3-bit filter and 3-bit partition, then the
        // company prefix and item reference sharing 44 bits, then a 38-bit serial: 96 bits in all.
        // For example, partition 5 gives 24 prefix bits and 20 reference bits.
        int bitsCp = BITS_PREFIXO[particao];
        BigInteger v = BigInteger.valueOf(0x30 << 6 | 1 << 3 | particao)
                .shiftLeft(bitsCp).or(BigInteger.valueOf(prefixo))
                .shiftLeft(44 - bitsCp).or(BigInteger.valueOf(ref))
                .shiftLeft(38).or(BigInteger.valueOf(serial));
        // This is 24 zero-padded hex digits, which is exactly 96 bits.
        return String.format("%024X", v);
    }

    @Test
    public void decodificaGtin13EGtin14ComVerificadorESerial() {
        Sgtin gtin13 = Sgtin.decodificar(epc(5, 7891234, 12345, 1));
        assertEquals("7891234123459", gtin13.codigo);
        assertEquals(1, gtin13.serial);

        Sgtin gtin14 = Sgtin.decodificar("3074257BF7194E4000001A85");
        assertEquals("80614141123458", gtin14.codigo);
        assertEquals(6789, gtin14.serial);
    }

    @Test
    public void usaAsLargurasDeCadaParticao() {
        for (int p = 0; p <= 6; p++) {
            // The prefix has 12-p digits and the reference p+1, 13 in all, and the expected code
            // moves the reference's first digit to the front. The serial 274877906943 is 2^38-1,
            // the largest that fits.
            String prefixo = "987654321098".substring(p);
            String ref = "1234567".substring(0, p + 1);
            Sgtin s = Sgtin.decodificar(epc(p, Long.parseLong(prefixo), Long.parseLong(ref), 274877906943L));
            assertEquals("particao " + p, "1" + prefixo + ref.substring(1), s.codigo.substring(0, 13));
            assertEquals(274877906943L, s.serial);
        }
    }

    @Test
    public void recusaOQueNaoESgtin96() {
        String bom = epc(5, 7891234, 12345, 1);
        assertNull(Sgtin.decodificar(bom.substring(1)));
        assertNull(Sgtin.decodificar(bom.substring(1) + "G"));
        assertNull(Sgtin.decodificar("31" + bom.substring(2)));
        // Bits 82 to 84 hold the partition, so setting all three gives partition 7, beyond the
        // seven partitions 0 to 6.
        BigInteger particao7 = new BigInteger(bom, 16).setBit(82).setBit(83).setBit(84);
        assertNull(Sgtin.decodificar(String.format("%024X", particao7)));
        // The value 1099511627775 is 2^40-1, so it fits the 40 bits, but it has 13 digits, more
        // than the 12 that partition 0 allows.
        assertNull(Sgtin.decodificar(epc(0, 1099511627775L, 0, 1)));
    }
}
