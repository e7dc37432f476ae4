/*
 * Turns a 24-hex-digit EPC into the barcode number and serial. decodificar parses the EPC as a
 * 96-bit number, checks the header byte, and uses the partition value to pick matching bit and
 * digit widths for the company prefix and item reference. It zero-pads both parts, moves the
 * indicator digit to the front and appends a check digit from digitoVerificador. Any mismatch
 * returns null.
 */
package cloud.landator.rfid;

import java.math.BigInteger;

/**
 * Decodifica um EPC SGTIN-96 no GTIN, que e o codigo de barras impresso na etiqueta
 * (igual ao codigo escrito na linha abaixo das barras). O serial e o numero de serie.
 *
 * Formato: header(8) filter(3) partition(3) companyPrefix(20-40) itemRef(24-4) serial(38)
 */
final class Sgtin {

    /**
     * Indexed by the partition value 0..6. Each index pairs prefix and reference bits that sum to
     * 44 and digit counts that sum to 13.
     */
    private static final int[] CP_BITS     = {40, 37, 34, 30, 27, 24, 20};
    private static final int[] CP_DIGITOS  = {12, 11, 10, 9, 8, 7, 6};
    private static final int[] IR_BITS     = {4, 7, 10, 14, 17, 20, 24};
    private static final int[] IR_DIGITOS  = {1, 2, 3, 4, 5, 6, 7};

    final String codigo;   // codigo de barras (GTIN-13 ou GTIN-14, com o digito verificador)
    final long serial;     // numero de serie

    private Sgtin(String codigo, long serial) {
        this.codigo = codigo;
        this.serial = serial;
    }

    /** Decodifica o EPC (hex de 24 caracteres). Retorna null se nao for SGTIN-96. */
    static Sgtin decodificar(String epc) {
        if (epc == null || epc.length() != 24) {
            return null;
        }
        BigInteger v;
        try {
            v = new BigInteger(epc, 16);
        } catch (NumberFormatException nao) {
            return null;
        }
        // The top 8 of the 96 bits form the header. The filter bits just below it are skipped, and
        // the partition is read next.
        if ((v.shiftRight(88).intValue() & 0xFF) != 0x30) {     // header tem que ser 0x30 (SGTIN-96)
            return null;
        }
        int particao = v.shiftRight(82).intValue() & 0x7;
        if (particao > 6) {
            return null;
        }
        int bitsCp = CP_BITS[particao];
        int bitsIr = IR_BITS[particao];
        // For partition 5, the prefix takes 24 bits above bit 58, the reference 20 bits above bit
        // 38, and the serial the low 38 bits.
        int deslocamentoCp = 82 - bitsCp;
        BigInteger prefixo = v.shiftRight(deslocamentoCp).and(mascara(bitsCp));
        BigInteger ref = v.shiftRight(deslocamentoCp - bitsIr).and(mascara(bitsIr));
        long serial = v.and(mascara(38)).longValue();

        // Returns null when a field has more decimal digits than its slot, for example a 40-bit
        // prefix that needs 13 digits when only 12 are allowed.
        String prefixoTxt = preencher(prefixo.toString(), CP_DIGITOS[particao]);
        String refTxt = preencher(ref.toString(), IR_DIGITOS[particao]);
        if (prefixoTxt == null || refTxt == null) {
            return null;
        }

        char indicador = refTxt.charAt(0);
        String semVerificador = prefixoTxt + refTxt.substring(1);
        String comIndicador = indicador + semVerificador;
        // semVerificador always has 12 digits. With indicator '0' it becomes 13 digits with the
        // check digit, otherwise 14.
        String codigoBarras = (indicador == '0')
                ? semVerificador + digitoVerificador(semVerificador)   // vira GTIN-13
                : comIndicador + digitoVerificador(comIndicador);       // fica GTIN-14
        return new Sgtin(codigoBarras, serial);
    }

    private static BigInteger mascara(int bits) {
        return BigInteger.ONE.shiftLeft(bits).subtract(BigInteger.ONE);
    }

    /**
     * Left-pads with zeros to the exact width; a value that is too long returns null rather than
     * being cut.
     */
    private static String preencher(String s, int digitos) {
        if (s.length() > digitos) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < digitos; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    private static int digitoVerificador(String digitos) {
        int soma = 0;
        for (int i = 0; i < digitos.length(); i++) {
            // Weights run 3, 1, 3, … starting from the rightmost digit. For "12": 2×3 + 1×1 = 7,
            // so the check digit is (10 − 7) % 10 = 3.
            int d = digitos.charAt(digitos.length() - 1 - i) - '0';
            soma += d * (i % 2 == 0 ? 3 : 1);
        }
        // The outer % 10 maps a sum ending in 0 to 0, not 10; for "55", 15 + 5 = 20 gives 0.
        return (10 - soma % 10) % 10;
    }
}
