// Stand-in for the BoomMenu library (com.nightonke:boommenu), which no registry serves; written from
// the app's calls.
package com.nightonke.boommenu.Piece;

/**
 * How the pieces (dots) on a boom menu button are placed; each place has its number of pieces, and
 * the menu shows one boom button per piece.
 */
public enum PiecePlaceEnum {

    DOT_1(1),
    DOT_2_1(2),
    DOT_2_2(2),
    DOT_3_1(3),
    DOT_3_2(3),
    DOT_4_1(4),
    DOT_4_2(4);

    private final int pieceNumber;

    PiecePlaceEnum(int pieceNumber) {
        this.pieceNumber = pieceNumber;
    }

    /** The number of pieces, and so of boom buttons, of this place. */
    public int pieceNumber() {
        return pieceNumber;
    }
}
