/*
 * Writes every resource the game reads (see DATA.md) in its plainest working form: the text
 * tables, sprite frames, palettes and world tables in /d, the block table /m, the level maps /0 to
 * /5, the level records /r, and blank placeholder pictures and sounds.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Each write method builds one resource in a ByteArrayOutputStream or an image and passes it to
 * write. The tables are only read and never changed, and dir is the only state the methods share.
 */
public class MakeData
{
    /**
     * Set once by main before any file is written; every name is resolved against it.
     */
    static File dir;

    /* Text blocks start at these offsets in /d; the sprite frames follow at 8225 */
    static final int TEXT_OFFSETS[] = {0, 1186, 2587, 4069, 5469, 6857, 8225};
    /* Level texts start at these offsets after a level record's zones */
    static final int LEVEL_TEXT_OFFSETS[][] = {
        {0, 874, 1807, 2704, 3679, 4573},
        {0, 83, 153, 230, 321, 405},
        {0, 257, 521, 783, 1064, 1312},
        {0, 432, 945, 1400, 1935, 2397},
        {0, 632, 1341, 2090, 2854, 3523},
        {0, 413, 872, 1312, 1756, 2228}
    };

    /**
     * writeData places these in text group 13 as its words 30-35, the same for every language.
     */
    static final String NAMES[] = {"ANN", "BEN", "CAT", "DAN", "EVE", "FOX"};

    /* Per language: text groups 0-14 (group 13 without the default score names) */
    static final String TEXTS[][][] = {
        { // English
            {"Play", "Options", "Instructions", "High scores", "About", "Exit"},
            {"New game", "Continue"},
            {"Arrows, 2 4 6 8: walk", "5 or select: fire", "1 and 3: change item", "7: use the medikit",
             "Walk onto a machine", "to use it. Exits lead", "to other areas."},
            {"About", "An escape game", "for MIDP phones."},
            {"Pictures and sounds", "in this build are", "plain placeholders."},
            {"Thank you", "for playing!"},
            {"Paused", "", "Resume", "Options", "Quit to title"},
            {"Reset all scores?"},
            {"Exit the game?"},
            {"Start a new game?", "The save is lost."},
            {"Continue from", "the last save?"},
            {"Keycard", "Fuse", "Pistol", "Shotgun", "Launcher", "Battery", "Keys", "Code disk", "Medikit"},
            {"Main Gate", "Jungle Trail", "Power Plant", "Labs", "Control Room", "Docks"},
            {"Skill: ", "easy", "normal", "hard", "off", "on", "Music: ", "Tips: ", "Select", "Back", "OK",
             "Yes", "No", "Back", "GAME OVER", "YOU ESCAPED", "To ", "East Wing", "Notes ", "Ammo found",
             "Got ", "Name", "Score", "A page of a diary. 20 are scattered over the island.",
             "Reset scores", "Your name", "Loading...", "-", "-", "Skip", "Play with", "music?"},
            {"The island is silent.", "The fences are down.", "Reach the docks!"}
        },
        { // French
            {"Jouer", "Options", "Instructions", "Meilleurs scores", "\u00c0 propos", "Quitter"},
            {"Nouvelle partie", "Continuer"},
            {"Fl\u00e8ches, 2 4 6 8: marcher", "5 ou choisir: tirer", "1 et 3: changer d'objet",
             "7: trousse de soins", "Marchez sur une machine", "pour l'utiliser. Les",
             "sorties m\u00e8nent ailleurs."},
            {"\u00c0 propos", "Un jeu d'\u00e9vasion", "pour t\u00e9l\u00e9phones MIDP."},
            {"Images et sons de", "cette version sont", "de simples substituts."},
            {"Merci", "d'avoir jou\u00e9 !"},
            {"Pause", "", "Reprendre", "Options", "Retour au titre"},
            {"Effacer les scores ?"},
            {"Quitter le jeu ?"},
            {"Nouvelle partie ?", "Sauvegarde perdue."},
            {"Reprendre depuis", "la sauvegarde ?"},
            {"badge", "fusible", "pistolet", "fusil", "lanceur", "batterie", "cl\u00e9s", "disque", "trousse"},
            {"entr\u00e9e", "sentier", "centrale", "laboratoire", "poste de contr\u00f4le", "quais"},
            {"Niveau: ", "facile", "normal", "difficile", ": non", ": oui", "Son", "Conseils ", "Choisir",
             "Retour", "OK", "Oui", "Non", "Retour", "PERDU", "VOUS \u00caTES LIBRE", "Vers ", "sous-sol",
             "Notes ", "Munitions", "Obtenu: ", "Nom", "Score",
             "Une page de journal. Il y en a 20 sur l'\u00eele.", "Effacer les scores", "Votre nom",
             "Veuillez patienter", "-", "-", "Passer", "Jouer avec", "la musique ?"},
            {"L'\u00eele est silencieuse.", "Les enclos sont ouverts.", "Rejoignez les quais !"}
        },
        { // Italian
            {"Gioca", "Opzioni", "Istruzioni", "Punteggi", "Informazioni", "Esci"},
            {"Nuova partita", "Continua"},
            {"Frecce, 2 4 6 8: muovi", "5 o scegli: spara", "1 e 3: cambia oggetto", "7: usa il medikit",
             "Cammina su una macchina", "per usarla. Le uscite", "portano altrove."},
            {"Informazioni", "Un gioco di fuga", "per telefoni MIDP."},
            {"Immagini e suoni", "di questa versione", "sono segnaposto."},
            {"Grazie", "per aver giocato!"},
            {"Pausa", "", "Riprendi", "Opzioni", "Torna al titolo"},
            {"Azzerare i punteggi?"},
            {"Uscire dal gioco?"},
            {"Nuova partita?", "Il salvataggio va perso."},
            {"Continuare", "dal salvataggio?"},
            {"tessera", "fusibile", "pistola", "fucile", "lanciatore", "batteria", "chiavi", "disco", "medikit"},
            {"ingresso", "giardini", "centrale", "laboratori", "centro di controllo", "moli"},
            {"Livello: ", "facile", "medio", "difficile", "no", "s\u00ec", "Musica ", "Suggerimenti ", "Scegli",
             "Indietro", "OK", "S\u00ec", "No", "Indietro", "FINE PARTITA", "SEI IN SALVO", "Verso ", "reparto",
             "Note ", "Munizioni", "Preso: ", "Nome", "Punti",
             "Una pagina di diario. Ce ne sono 20 sull'isola.", "Azzera punteggi", "Il tuo nome",
             "Caricamento...", "-", "-", "Salta", "Giocare con", "la musica?"},
            {"L'isola \u00e8 silenziosa.", "I recinti sono aperti.", "Raggiungi i moli!"}
        },
        { // German
            {"Spielen", "Optionen", "Anleitung", "Bestenliste", "Info", "Beenden"},
            {"Neues Spiel", "Fortsetzen"},
            {"Pfeile, 2 4 6 8: gehen", "5 oder W\u00e4hlen: feuern", "1 und 3: Gegenstand",
             "7: Medikit benutzen", "Auf eine Maschine gehen,", "um sie zu benutzen.",
             "Ausg\u00e4nge f\u00fchren weiter."},
            {"Info", "Ein Fluchtspiel", "f\u00fcr MIDP-Handys."},
            {"Bilder und Kl\u00e4nge", "dieser Fassung sind", "nur Platzhalter."},
            {"Danke", "f\u00fcrs Spielen!"},
            {"Pause", "", "Weiter", "Optionen", "Zum Titel"},
            {"Bestenliste l\u00f6schen?"},
            {"Spiel beenden?"},
            {"Neues Spiel?", "Spielstand geht verloren."},
            {"Vom Spielstand", "fortsetzen?"},
            {"Karte", "Sicherung", "Pistole", "Schrotflinte", "Werfer", "Batterie", "Schl\u00fcssel", "Diskette",
             "Medikit"},
            {"Eingang", "Lichtung", "Kraftwerk", "Labor", "Leitstelle", "Anlegestelle"},
            {"Stufe: ", "leicht", "mittel", "schwer", "aus", "an", "Musik: ", "Hinweise ", "W\u00e4hlen",
             "Zur\u00fcck", "OK", "Ja", "Nein", "Zur\u00fcck", "SPIEL VORBEI", "GEFLOHEN!", "Zum ", "Seitentrakt",
             "Notizen ", "Munition", " erhalten", "Name", "Punkte",
             "Eine Tagebuchseite. 20 davon liegen auf der Insel.", "Bestenliste l\u00f6schen", "Dein Name",
             "Bitte warten", "-", "-", "\u00dcberspringen", "Mit Musik", "spielen?"},
            {"Die Insel ist still.", "Die Gehege sind offen.", "Ab zur Anlegestelle!"}
        },
        { // Spanish
            {"Jugar", "Opciones", "Instrucciones", "Puntuaciones", "Acerca de", "Salir"},
            {"Partida nueva", "Continuar"},
            {"Flechas, 2 4 6 8: andar", "5 o elegir: disparar", "1 y 3: cambiar objeto",
             "7: usar el botiqu\u00edn", "Pisa una m\u00e1quina para", "usarla. Las salidas",
             "llevan a otras zonas."},
            {"Acerca de", "Un juego de huida", "para m\u00f3viles MIDP."},
            {"Im\u00e1genes y sonidos", "de esta versi\u00f3n son", "simples sustitutos."},
            {"\u00a1Gracias", "por jugar!"},
            {"Pausa", "", "Seguir", "Opciones", "Volver al t\u00edtulo"},
            {"\u00bfBorrar puntuaciones?"},
            {"\u00bfSalir del juego?"},
            {"\u00bfPartida nueva?", "Se pierde lo guardado."},
            {"\u00bfContinuar desde", "lo guardado?"},
            {"pase", "fusible", "rev\u00f3lver", "escopeta", "lanzador", "acumulador", "llaves", "disco",
             "botiqu\u00edn"},
            {"acceso", "selva", "central", "laboratorio", "sala de control", "muelles"},
            {"Nivel: ", "f\u00e1cil", "normal", "dif\u00edcil", "no", "s\u00ed", "M\u00fasica ", "Consejos ",
             "Elegir", "Volver", "OK", "S\u00ed", "No", "Volver", "FIN DEL JUEGO", "\u00a1HAS ESCAPADO!", "A ",
             "ala este", "Notas ", "Munici\u00f3n", "Tienes ", "Nombre", "Puntos",
             "Una p\u00e1gina de diario. Hay 20 en la isla.", "Borrar puntuaciones", "Tu nombre",
             "Cargando...", "-", "-", "Saltar", "\u00bfJugar con", "m\u00fasica?"},
            {"La isla est\u00e1 en silencio.", "Las vallas han ca\u00eddo.", "\u00a1Llega a los muelles!"}
        },
        { // Dutch
            {"Spelen", "Opties", "Uitleg", "Topscores", "Over", "Stoppen"},
            {"Nieuw spel", "Doorgaan"},
            {"Pijlen, 2 4 6 8: lopen", "5 of kiezen: vuren", "1 en 3: ander voorwerp",
             "7: EHBO-kit gebruiken", "Loop op een machine", "om hem te gebruiken.",
             "Uitgangen leiden verder."},
            {"Over", "Een ontsnappingsspel", "voor MIDP-telefoons."},
            {"Beelden en geluiden", "in deze versie zijn", "eenvoudige invullers."},
            {"Bedankt", "voor het spelen!"},
            {"Pauze", "", "Verder", "Opties", "Naar titel"},
            {"Scores wissen?"},
            {"Spel afsluiten?"},
            {"Nieuw spel?", "De opslag gaat verloren."},
            {"Doorgaan vanaf", "de opslag?"},
            {"pasje", "zekering", "pistool", "jachtgeweer", "werper", "accu", "sleutels", "schijf", "EHBO-kit"},
            {"de poort", "het bos", "de centrale", "het lab", "de regelkamer", "de kades"},
            {"Niveau: ", "makkelijk", "normaal", "moeilijk", "uit", "aan", "Muziek ", "Aanwijzingen ", "Kiezen",
             "Terug", "OK", "Ja", "Nee", "Terug", "SPEL VOORBIJ", "ONTSNAPT!", "Naar ", "de vleugel",
             "Notities ", "Munitie", "Gevonden: ", "Naam", "Score",
             "Een dagboekpagina. Er liggen er 20 op het eiland.", "Scores wissen", "Jouw naam", "Laden...",
             "-", "-", "Overslaan", "Spelen met", "muziek?"},
            {"Het eiland is stil.", "De hekken zijn open.", "Ga naar de kades!"}
        }
    };

    /* Per level, per language: levelText 1..n, the pages of the level's machines */
    static final String LEVEL_TEXTS[][][] = {
        {
            {"Gate terminal: a shotgun is stored in this locker. Take it.",
             "Collect the diary notes to learn what happened here.",
             "Tip: the first note lies east of the gate.", "First aid station: take a medikit."},
            {"Terminal: un fusil est rang\u00e9 ici. Prenez-le.",
             "Trouvez les notes du journal pour savoir ce qui s'est pass\u00e9.",
             "Conseil : la premi\u00e8re note est \u00e0 l'est.", "Poste de secours : prenez une trousse."},
            {"Terminale: qui c'\u00e8 un fucile. Prendilo.",
             "Raccogli le note del diario per capire cosa \u00e8 successo.",
             "Consiglio: la prima nota \u00e8 a est.", "Pronto soccorso: prendi un medikit."},
            {"Terminal: Hier liegt eine Schrotflinte. Nimm sie.",
             "Sammle die Tagebuchseiten, um zu erfahren, was geschah.",
             "Hinweis: Die erste Seite liegt im Osten.", "Erste Hilfe: Nimm ein Medikit."},
            {"Terminal: aqu\u00ed hay una escopeta. C\u00f3gela.",
             "Re\u00fane las notas del diario para saber qu\u00e9 pas\u00f3.",
             "Consejo: la primera nota est\u00e1 al este.", "Primeros auxilios: coge un botiqu\u00edn."},
            {"Terminal: hier ligt een jachtgeweer. Pak het.",
             "Verzamel de dagboekpagina's om te weten wat er gebeurde.",
             "Tip: de eerste pagina ligt in het oosten.", "EHBO-post: pak een EHBO-kit."}
        },
        {
            {"Fence power cut.", "Defences active!", "Alarm sent out."},
            {"Cl\u00f4ture coup\u00e9e.", "D\u00e9fenses actives !", "Alerte lanc\u00e9e."},
            {"Recinto spento.", "Difese attive!", "Allarme inviato."},
            {"Zaun abgeschaltet.", "Abwehr aktiv!", "Alarm gesendet."},
            {"Valla apagada.", "\u00a1Defensas activas!", "Alarma enviada."},
            {"Hek uitgeschakeld.", "Verdediging actief!", "Alarm verstuurd."}
        },
        {
            {"The lock gives way. A launcher lies inside."},
            {"Le verrou c\u00e8de. Un lanceur est \u00e0 l'int\u00e9rieur."},
            {"La serratura cede. Dentro c'\u00e8 un lanciatore."},
            {"Das Schloss gibt nach. Drinnen liegt ein Werfer."},
            {"La cerradura cede. Dentro hay un lanzador."},
            {"Het slot geeft mee. Binnen ligt een werper."}
        },
        {
            {"Switch panel on. Set the three switches by firing at them."},
            {"Panneau actif. Tirez sur les trois interrupteurs."},
            {"Pannello attivo. Spara ai tre interruttori."},
            {"Schaltpult aktiv. Schie\u00df auf die drei Schalter."},
            {"Panel activo. Dispara a los tres interruptores."},
            {"Paneel actief. Schiet op de drie schakelaars."}
        },
        {{}, {}, {}, {}, {}, {}},
        {
            {"The boat engine starts. You leave the island!"},
            {"Le bateau d\u00e9marre. Vous quittez l'\u00eele !"},
            {"La barca parte. Lasci l'isola!"},
            {"Das Boot startet. Du verl\u00e4sst die Insel!"},
            {"El barco arranca. \u00a1Dejas la isla!"},
            {"De boot start. Je verlaat het eiland!"}
        }
    };

    /*
     * levelFlags rows 0-40, byte 0 (the live state) left out. Exits: kind 0-3, tile x, y,
     * destination, entry tile x, y. Machines: 4, tile x, y, then [4]-[11] and the pages. Notes: 5,
     * ammo crates: 6, each with a tile x, y. A plain flag row is empty here.
     */
    static final int ROWS[][] = {
        {},
        {4, 34, 104, -1, -1, -1, -1, -1, 0, -1, 3, 0, 1, 1, 2, 2, 3}, // gives the shotgun
        {5, 40, 111},
        {6, 28, 114},
        {4, 34, 119, -1, -1, -1, -1, -1, 0, -1, 8, 3, 4},             // gives the medikit
        {0, 34, 78, 1, 200, 20},
        {0, 200, 10, 0, 34, 86},
        {4, 186, 20, -1, -1, -1, -1, -1, 0, -1, -1, 6, 3},            // second cutscene
        {},
        {1, 240, 20, 2, 20, 20},
        {3, 12, 20, 1, 232, 20},
        {1, 60, 20, 3, 100, 20},
        {4, 30, 28, -1, -1, -1, -1, -1, 0, 3, 4, 5, 1},               // needs the shotgun fired
        {3, 92, 20, 2, 52, 20},
        {},
        {4, 200, 32, -1, -1, -1, -1, -1, 0, -1, -1, 5, 2},            // wakes the turrets
        {1, 120, 20, 4, 20, 30},
        {},
        {5, 104, 26},
        {3, 12, 30, 3, 112, 20},
        {},
        {1, 60, 30, 5, 145, 24},
        {},
        {},
        {4, 214, 34, -1, -1, -1, -1, -1, 0, -1, -1, 4, 1},            // ends the level 1 hazard
        {6, 30, 36},
        {3, 137, 24, 4, 52, 30},
        {4, 12, 50, -1, -1, -1, -1, -1, 0, -1, -1, 4, 1},             // enables the switches
        {}, {}, {}, {}, {}, {}, {}, {}, {},
        {4, 165, 30, -1, -1, -1, -1, -1, -1, -1, -1, 6, 1},           // ends the game
        {}, {}, {}
    };
    /**
     * For each level, the ROWS indexes that writeData lists as a count byte and one byte per
     * index. Level 1, for example, lists 6, 7, 9, 15 and 24, and row 6 is its exit at tile (200,
     * 10) back to level 0, which enters at (34, 86).
     */
    static final int LEVEL_OBJECTS[][] = {
        {1, 2, 3, 4, 5}, {6, 7, 9, 15, 24}, {10, 11, 12}, {13, 16, 18, 27}, {19, 21, 25}, {26, 37}
    };
    /* Per level: enemies (depth, x, y, kind, flags), turrets (x, y), locked zones (x0, y0, x1, y1, 1) */
    static final int ENEMIES[][][] = {{}, {{40, 190, 40, 1, -1, -1}}, {}, {}, {}, {}};
    /**
     * A single turret on level 1 at tile (210, 28); writeRecords writes only these two values for
     * it.
     */
    static final int TURRETS[][][] = {{}, {{210, 28}}, {}, {}, {}, {}};
    /**
     * One locked zone on level 2, from (40, 36) to (60, 46), written as its five values.
     */
    static final int ZONES[][][] = {{}, {}, {{40, 36, 60, 46, 1}}, {}, {}, {}};
    /* Level sizes as log2 of the width and height in tiles */
    static final int SIZES[][] = {{6, 7}, {8, 6}, {8, 6}, {8, 6}, {8, 6}, {8, 6}};
    /* Tiles that block: the level 2 patch and the level 5 gates */
    static final int BLOCKING_TILES[] = {14, 271, 302, 333, 364, 470, 471, 485, 486};

    /**
     * Builds every resource in one pass: /d, the block table, six level maps, the records, the PNG
     * placeholders and eight one-note MIDI files.
     */
    public static void main(String args[]) throws IOException
    {
        // With no argument the output goes to src/main/resources under the working folder; mkdirs
        // also lets the run go on when the folder already exists.
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeData();
        writeBlocks();
        // Files 0 to 5, one per level, each named by its number.
        for (int level = 0; level < 6; level++)
            writeLevel(level);
        writeRecords();
        writePictures();
        // At i = -1 this writes thm.mid, key 60 for 192 ticks. At i = 0 to 6 it writes sfx0.mid to
        // sfx6.mid, keys 64 to 70 for 24 ticks each. At 96 ticks per quarter note the theme lasts
        // two beats and each effect a sixteenth.
        for (int i = -1; i < 7; i++)
            write(i < 0 ? "thm.mid" : "sfx" + i + ".mid", midi(i < 0 ? 60 : 64 + i, i < 0 ? 192 : 24));
    }

    static void write(String name, byte data[]) throws IOException
    {
        // Replaces any existing file of that name, and the whole array goes out in one call.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /* One byte per character: Latin-1 */
    static byte[] bytes(String s)
    {
        byte out[] = new byte[s.length()];
        for (int i = 0; i < out.length; i++) {
            if (s.charAt(i) > 255)
                throw new IllegalArgumentException("not Latin-1: " + s);
            out[i] = (byte)s.charAt(i);
        }
        return out;
    }

    static void text(ByteArrayOutputStream out, String s)
    {
        byte b[] = bytes(s);
        // The length must fit in one prefix byte, so 255 Latin-1 chars is the most a text can
        // hold. write(int) keeps only the low byte, so a longer text would store a wrong length
        // without this check.
        if (b.length > 255)
            throw new IllegalArgumentException("too long: " + s);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    static void padTo(ByteArrayOutputStream out, int start, int offset, String what)
    {
        // offset counts from start, not from the beginning of the stream, so writeRecords can pad
        // relative to its first text byte. Content already past the offset throws rather than
        // shifting everything after it; for example, the English block must fit in 1186 bytes, and
        // zeros fill the rest.
        if (out.size() - start > offset)
            throw new IllegalStateException(what + " takes " + (out.size() - start) + " bytes, room for " + offset);
        while (out.size() - start < offset)
            out.write(0);
    }

    static void int32(ByteArrayOutputStream out, long v)
    {
        // Big-endian, most significant byte first. write(int) keeps only the low 8 bits of each
        // shift, so only the low 32 bits of v count, which lets a CRC up to 0xFFFFFFFF pass as a
        // long.
        out.write((int)(v >> 24));
        out.write((int)(v >> 16));
        out.write((int)(v >> 8));
        out.write((int)v);
    }

    static long crc(byte data[], int from, int to)
    {
        // CRC-32 over data[from, to). The frame and palette chunks pass the chunk type and body
        // together, as PNG computes it.
        CRC32 c = new CRC32();
        c.update(data, from, to - from);
        return c.getValue();
    }

    static void writeData() throws IOException
    {
        // All of /d is one stream, in this order: six text blocks padded to TEXT_OFFSETS, 189
        // frames from 8225, seven palettes, the flag rows, the level object lists, the tile codes
        // and the route table.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int lang = 0; lang < 6; lang++) {
            String groups[][] = TEXTS[lang];
            // A language block is its group count (15 for English), then each group's row count
            // and its length-prefixed texts.
            out.write(groups.length);
            for (int g = 0; g < groups.length; g++) {
                String rows[] = groups[g];
                if (g == 13) {
                    // the default score names go at words 30-35
                    String words[] = new String[38];
                    // Group 13 must have exactly 32 rows. Rows 0-29 stay in place, the six names
                    // fill 30-35, and rows 30-31 (in English "Play with" and "music?") move to
                    // 36-37, giving 38 words. With fewer rows arraycopy throws, and any rows past
                    // 31 are dropped.
                    System.arraycopy(rows, 0, words, 0, 30);
                    System.arraycopy(NAMES, 0, words, 30, 6);
                    System.arraycopy(rows, 30, words, 36, 2);
                    rows = words;
                }
                // For group 13 this count is 38 after the splice.
                out.write(rows.length);
                for (int r = 0; r < rows.length; r++)
                    text(out, rows[r]);
            }
            // Pads block lang up to where block lang + 1 starts. The last offset, 8225, is where
            // the frames begin, so the Dutch block must end by then.
            padTo(out, 0, TEXT_OFFSETS[lang + 1], "text block " + lang);
        }
        // A frame's length depends on its width and height, so each frame's position in /d follows
        // from the sizes of all the frames before it.
        for (int i = 0; i < 189; i++)
            out.write(frame(i));
        // Palette i takes COLOURS[i], one palette per entry.
        for (int i = 0; i < 7; i++)
            out.write(palette(i));
        // The row count (41), then for each row a length byte and its values. The length adds one
        // for byte 0, which is not stored. Values of -1 come out as 255, because write keeps the
        // low 8 bits.
        out.write(ROWS.length);
        for (int i = 0; i < ROWS.length; i++) {
            out.write(ROWS[i].length + 1);
            for (int j = 0; j < ROWS[i].length; j++)
                out.write(ROWS[i][j]);
        }
        // For level 0 this writes 5, then 1, 2, 3, 4, 5.
        for (int level = 0; level < 6; level++) {
            out.write(LEVEL_OBJECTS[level].length);
            for (int j = 0; j < LEVEL_OBJECTS[level].length; j++)
                out.write(LEVEL_OBJECTS[level][j]);
        }
        // tileCodes: floor everywhere but the wall tile 1 and the blocking tiles
        byte codes[] = new byte[1136];
        // 1136 bytes, two per tile for the 568 tiles of til.png, with tile t at bytes 2t and 2t +
        // 1. Tile 1 gets 0x11, the blocking tiles get 0x44, and all other tiles stay 0.
        codes[2] = codes[3] = 0x11;
        for (int i = 0; i < BLOCKING_TILES.length; i++)
            codes[BLOCKING_TILES[i] * 2] = codes[BLOCKING_TILES[i] * 2 + 1] = 0x44;
        out.write(codes);
        // routeTable: one step along the chain of levels 0-5; regions 6-9 lie in level 3
        for (int from = 0; from < 10; from++)
            for (int to = 0; to < 10; to++) {
                // Regions above 5 count as level 3, and each entry is one step toward the target.
                // From 1 to 4 it is 2, from 7 to 0 it is 2 (3 toward 0), and from 6 to 9 it stays
                // 3. The 100 bytes run by from, then by to.
                int a = from > 5 ? 3 : from, b = to > 5 ? 3 : to;
                out.write(b > a ? a + 1 : b < a ? a - 1 : a);
            }
        write("d", out.toByteArray());
    }

    /* Width, height and anchor of each sprite frame, sized for its place */
    static int[] frameSize(int i)
    {
        // Each result is {width, height, anchor x, anchor y}. The tests run in increasing i, so
        // each range starts just past the one above it; i = 64, for example, falls in the turret
        // range 62-65.
        if (i == 0)
            return new int[] {48, 48, 24, 0};           // title emblem
        if (i < 62)
            return new int[] {16, 16, 8, 15};           // player and guards
        if (i < 66)
            return new int[] {12, 16, 6, 15};           // turret
        if (i < 71)
            return new int[] {8, 8, 4, 4};              // edge arrow
        if (i < 74)
            return new int[] {16, 16, 8, 15};           // machine
        if (i < 83)
            return new int[] {16, 16, 8, 8};            // exit arrows
        // Frame 83 + kind: 85, 87 and 88 are 16 by 32 anchored at (8, 16), and the others up to 94
        // are 16 by 4 anchored at (8, 2).
        if (i < 95)                                     // enemies: kinds 2, 4, 5 are tall
            return i == 85 || i == 87 || i == 88 ? new int[] {16, 32, 8, 16} : new int[] {16, 4, 8, 2};
        if (i < 102)
            return new int[] {48, 28, 24, 0};           // popup pictures
        if (i < 129)
            return new int[] {4, 4, 2, 2};              // shots and effects
        if (i < 131)
            return new int[] {8, 8, 4, 7};              // switch
        if (i == 131)
            return new int[] {120, 2, 0, 2};            // strip under the view
        if (i < 143)
            return new int[] {4, 7, 0, 0};              // HUD digits and blank
        if (i < 145)
            return new int[] {2, 6, 0, 0};              // health segments
        if (i < 154)
            return new int[] {16, 16, 8, 15};           // level fixtures
        if (i == 154)
            return new int[] {12, 10, 6, 9};            // ammo crate
        if (i < 159)
            return new int[] {8, 8, 4, 7};              // note
        if (i < 168)
            return new int[] {16, 16, 8, 8};            // item icons
        if (i == 168)
            return new int[] {20, 20, 10, 10};          // icon frame
        if (i < 181)
            return new int[] {4, 4, 2, 2};              // muzzle flash
        // Frames 181 to 188, the last that writeData requests.
        return new int[] {6, 6, 3, 3};                  // effects
    }

    /* A frame as TileMap.buildFrameImage reads it, all pixels one palette entry */
    static byte[] frame(int i)
    {
        // The record is four bytes of width, height and anchor, then a PNG-style header chunk,
        // then one pixel chunk whose deflate data is a single stored block, then eight zero bytes.
        int size[] = frameSize(i);
        int w = size[0], h = size[1];
        // the HUD blank and the empty health segment erase with the dark entry 2
        int colour = i == 142 || i == 144 ? 2 : 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(w);
        out.write(h);
        out.write(size[2]);
        out.write(size[3]);
        // Header chunk: type, width, height, bit depth 8, colour type 3 (palette indices), then
        // compression, filter and interlace all 0, giving the 13 body bytes that its length
        // states.
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        ihdr.write(0x49); ihdr.write(0x48); ihdr.write(0x44); ihdr.write(0x52);
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(8);
        ihdr.write(3);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        byte chunk[] = ihdr.toByteArray();
        int32(out, 13);
        out.write(chunk, 0, chunk.length);
        int32(out, crc(chunk, 0, chunk.length));
        // Each row is one filter byte plus w index bytes, so a 16 by 16 frame gives 17 * 16 = 272
        // raw bytes.
        int raw = (w + 1) * h;
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        idat.write(0x49); idat.write(0x44); idat.write(0x41); idat.write(0x54);
        // The zlib header bytes 0x78 0x01 come first. Next is a final stored block (0x01) with LEN
        // as raw, low byte first, and NLEN as its ones' complement. For raw = 272 that is 0x10
        // 0x01, then 0xef 0xfe.
        idat.write(0x78);
        idat.write(0x01);
        idat.write(0x01);
        idat.write(raw & 255);
        idat.write(raw >> 8);
        idat.write(~raw & 255);
        idat.write(~raw >> 8 & 255);
        // The filter byte at y * (w + 1) stays 0, meaning no filter, and only the pixel bytes are
        // set.
        byte rows[] = new byte[raw];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                rows[y * (w + 1) + 1 + x] = (byte)colour;
        // Adler-32 over the uncompressed rows, filter bytes included, as zlib places it after the
        // data.
        Adler32 adler = new Adler32();
        adler.update(rows);
        idat.write(rows, 0, raw);
        int32(idat, adler.getValue());
        byte data[] = idat.toByteArray();
        // 7 header bytes + raw + 4 Adler bytes = 11 + raw, counted over rows that include their
        // filter bytes.
        int32(out, 11 + raw);
        // Only the type and the 7 header bytes are taken from data. The pixels that follow carry
        // no filter bytes, h fewer than the length field counts, and the Adler-32 and CRC after
        // them are those computed over data.
        out.write(data, 0, 11);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.write(colour);
        int32(out, adler.getValue());
        int32(out, crc(data, 0, data.length));
        // Eight zero bytes close every frame record.
        for (int k = 0; k < 8; k++)
            out.write(0);
        return out.toByteArray();
    }

    /* Entry 1 of each palette: objects, hit flash, player, light and heavy guards */
    static final int COLOURS[] = {0xffd040, 0xffffff, 0x40c0ff, 0xff8020, 0xe04040, 0xa060e0, 0x6060ff};

    static byte[] palette(int i)
    {
        // 772 bytes: the 4-byte type, then 256 RGB triples. Entry 0 stays black, entry 1 at bytes
        // 7-9 is COLOURS[i], and entry 2 at bytes 10-12 is the dark grey 0x303030 that frames 142
        // and 144 use.
        byte chunk[] = new byte[772];
        chunk[0] = 0x50; chunk[1] = 0x4c; chunk[2] = 0x54; chunk[3] = 0x45;
        // For COLOURS[2] = 0x40c0ff these bytes are 0x40, 0xc0 and 0xff.
        chunk[7] = (byte)(COLOURS[i] >> 16);
        chunk[8] = (byte)(COLOURS[i] >> 8);
        chunk[9] = (byte)COLOURS[i];
        chunk[10] = chunk[11] = chunk[12] = 0x30;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length 768 counts only the triples; the CRC covers the type and the triples.
        int32(out, 768);
        out.write(chunk, 0, chunk.length);
        int32(out, crc(chunk, 0, chunk.length));
        return out.toByteArray();
    }

    /* Block 0 is floor, block 1 wall, the rest floor too */
    static void writeBlocks() throws IOException
    {
        // 5068 big-endian 16-bit tile numbers, four per block. Entries 4-7 (block 1) get low byte
        // 1, so block 1 is four copies of tile 1, and every other entry is tile 0.
        byte out[] = new byte[5068 * 2];
        for (int i = 0; i < 4; i++)
            out[4 * 2 + i * 2 + 1] = 1;
        write("m", out);
    }

    /* Floor walled at the border, two tiles thick */
    static void writeLevel(int level) throws IOException
    {
        // Level 0 is 2^6 = 64 by 2^7 = 128 tiles; every other level is 256 by 64.
        int w = 1 << SIZES[level][0], h = 1 << SIZES[level][1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SIZES[level][0]);
        out.write(SIZES[level][1]);
        // One two-byte block number per 2 by 2 tiles, row by row, so level 0 holds 32 by 64 blocks
        // and its file is 2 + 4096 bytes. Border blocks are block 1, and a block spans two tiles,
        // which makes the wall two tiles thick.
        for (int y = 0; y < h / 2; y++)
            for (int x = 0; x < w / 2; x++) {
                out.write(0);
                out.write(x == 0 || y == 0 || x == w / 2 - 1 || y == h / 2 - 1 ? 1 : 0);
            }
        write("" + level, out.toByteArray());
    }

    static void writeRecords() throws IOException
    {
        // /r holds the six level records back to back. Each is a two-byte big-endian length that
        // includes those two bytes, then the enemy, turret and zone lists, then six language text
        // lists placed at LEVEL_TEXT_OFFSETS from the first text byte.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int level = 0; level < 6; level++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Six bytes per enemy, each kept to its low 8 bits, so a -1 is stored as 255.
            out.write(ENEMIES[level].length);
            for (int i = 0; i < ENEMIES[level].length; i++)
                for (int j = 0; j < 6; j++)
                    out.write(ENEMIES[level][i][j]);
            out.write(TURRETS[level].length);
            for (int i = 0; i < TURRETS[level].length; i++)
                for (int j = 0; j < 2; j++)
                    out.write(TURRETS[level][i][j]);
            out.write(ZONES[level].length);
            for (int i = 0; i < ZONES[level].length; i++)
                for (int j = 0; j < 5; j++)
                    out.write(ZONES[level][i][j]);
            // start marks the first text byte, so LEVEL_TEXT_OFFSETS do not depend on how many
            // enemies, turrets or zones come before it.
            int start = out.size();
            for (int lang = 0; lang < 6; lang++) {
                // Level 1's English texts must fit in 83 bytes. Level 4's lists are empty, so each
                // of its languages is one zero count byte plus padding.
                padTo(out, start, LEVEL_TEXT_OFFSETS[level][lang], "level " + level + " texts");
                String texts[] = LEVEL_TEXTS[level][lang];
                out.write(texts.length);
                for (int i = 0; i < texts.length; i++)
                    text(out, texts[i]);
            }
            // Level 4, for example, has three zero counts and texts that end at 2228 + 1, so out
            // holds 2232 bytes and the stored length is 2234.
            int length = out.size() + 2;
            // High byte first; write keeps only the low 8 bits, so the length must stay below
            // 65536.
            all.write(length >> 8);
            all.write(length);
            out.writeTo(all);
        }
        write("r", all.toByteArray());
    }

    static void picture(String name, int w, int h, int rgb) throws IOException
    {
        // A single-colour RGB image of the given size, saved as PNG by ImageIO.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(dir, name));
    }

    static void writePictures() throws IOException
    {
        // Only the names, sizes and colours differ between these placeholders; each is one flat
        // fill.
        picture("iglogo.png", 96, 48, 0x3060a0);
        picture("universal.png", 96, 64, 0x808080);
        picture("title.png", 128, 64, 0x2e6b2e);
        picture("cut0.png", 176, 64, 0x203060);
        picture("cut1.png", 40, 40, 0x606060);
        picture("cut5.png", 32, 32, 0xc04040);
        picture("cut6.png", 168, 64, 0x204070);
        picture("cut7.png", 40, 40, 0x806040);
        picture("bar.png", 176, 16, 0x404040);
        // tile sheet: floor, with tile 1 and the blocking tiles in the wall colour
        BufferedImage tiles = new BufferedImage(8, 568 * 8, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = tiles.getGraphics();
        g.setColor(new Color(0x3a5f2a));
        g.fillRect(0, 0, 8, 568 * 8);
        g.setColor(new Color(0x8a8a80));
        // Tile t fills rows 8t to 8t + 7 of the strip, which is 8 pixels wide. Tile 1 starts at y
        // = 8 and tile 485 at y = 3880, and 568 tiles match the 1136 tile-code bytes.
        g.fillRect(0, 8, 8, 8);
        for (int i = 0; i < BLOCKING_TILES.length; i++)
            g.fillRect(0, BLOCKING_TILES[i] * 8, 8, 8);
        g.dispose();
        ImageIO.write(tiles, "png", new File(dir, "til.png"));
    }

    /* A short type-0 MIDI file: one note of the given key and length in ticks */
    static byte[] midi(int key, int ticks)
    {
        // Events, each after a delta time: a program change to program 0 on channel index 0, a
        // note-on at velocity 100, a note-off after ticks, then the end-of-track meta event. The
        // delay always takes two variable-length bytes, which covers up to 16383 ticks; 192
        // becomes 0x81 0x40 and 24 becomes 0x80 0x18.
        byte track[] = {0, (byte)0xc0, 0, 0, (byte)0x90, (byte)key, 100, (byte)(0x80 | ticks >> 7),
                        (byte)(ticks & 127), (byte)0x80, (byte)key, 0, 0, (byte)0xff, 0x2f, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header chunk: its tag, length 6, format 0, one track, and 96 ticks per quarter note.
        out.write(0x4d); out.write(0x54); out.write(0x68); out.write(0x64);
        int32(out, 6);
        out.write(0); out.write(0);
        out.write(0); out.write(1);
        out.write(0); out.write(96);
        // Track chunk: its tag, the event byte count, then the events.
        out.write(0x4d); out.write(0x54); out.write(0x72); out.write(0x6b);
        int32(out, track.length);
        out.write(track, 0, track.length);
        return out.toByteArray();
    }
}
