/*
 * Opens the app's local SQLite database at version 19 and builds or migrates its schema. On a
 * fresh install onCreate runs every createX helper, and each one issues a CREATE TABLE with the
 * current column set. An existing database goes to onUpgrade, whose branches each match one
 * starting version, and only when the target is 19. Each branch first rebuilds or creates whatever
 * that version lacked, then calls the updateN steps in ascending order. The steps take oldVersion
 * to skip any ALTER TABLE for a column that an earlier rebuild in the same upgrade already
 * created. Because the createX definitions are current, the ALTER steps must never run after
 * onCreate, or they would add columns that already exist.
 */
package dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database "DraraVia". onCreate builds the current full schema. onUpgrade has one branch per
 * starting version, and each branch replays the remaining steps in order.
 */
public class SQLHelper extends SQLiteOpenHelper{
    private static final String  BD_NAME = "DraraVia";
    /**
     * Raising this value starts onUpgrade. Every branch tests newVersion == 19, so a new version
     * needs new branches or changed conditions, or no migration runs at all.
     */
    private static final int BD_VERSION = 19;

    /**
     * The constructor is package-private, so only code in the dao package can open the database.
     */
    SQLHelper(Context context){
        super(context,BD_NAME,null,BD_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createOrder(db);
        createItem(db);
        createProduct(db);
        createFlavor(db);
        createItemFlavor(db);
        createProdDayWeek(db);
        createProdFlavor(db);
        createOthers(db);
        createProductOther(db);
        createOtherItem(db);
        createItemOtherOrder(db);
        createWaiter(db);
        createClientCard(db);
        createLocalProducao(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // productFlavor is added first because update7 copies that column from the old product
        // table into the rebuilt one.
        if(oldVersion == 1 && newVersion == 19) {
            db.execSQL("ALTER TABLE product ADD COLUMN productFlavor TEXT");

            createFlavor(db);
            createItemFlavor(db);
            createProdDayWeek(db);
            createProdFlavor(db);

            // This rebuilds flavor from its current definition: copy to flavorTemp, drop,
            // recreate, then copy back the three columns. All other flavor columns start null.
            db.execSQL("CREATE TABLE flavorTemp AS SELECT * FROM flavor;");
            db.execSQL("DROP TABLE flavor;");

            createFlavor(db);

            db.execSQL("INSERT INTO flavor (flavorId, flavorDescription, flavorSituation) " +
                    "SELECT flavorId, flavorDescription, flavorSituation FROM flavorTemp; " +
                    "DROP TABLE flavorTemp;"
            );

            // tableOrder is never rebuilt on any path, so each newer column is added to it with
            // ALTER TABLE.
            db.execSQL("ALTER TABLE tableOrder ADD COLUMN syncroId TEXT");

            // update7 rebuilds product and item from their current definitions, which is why later
            // steps skip product and item columns when oldVersion is below 7.
            update7(db);
            // oldVersion is passed on because the steps add some columns only for starting
            // versions of 7 or above, 5 or above, or 9 or above: below those, this upgrade has
            // already built the table from its current definition.
            update8(db,oldVersion);
            update9(db,oldVersion);
            // waiter is created here already holding waiterPassword, so branches below 10 never
            // call update12.
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);

        }


        // Unlike the version-1 branch, this one does not add productFlavor or create flavor and
        // itemFlavor; from prodDayWeek on the steps are the same.
        if(oldVersion == 2  && newVersion == 19){
            createProdDayWeek(db);
            createProdFlavor(db);

            db.execSQL("CREATE TABLE flavorTemp AS SELECT * FROM flavor;");
            db.execSQL("DROP TABLE flavor;");

            createFlavor(db);

            db.execSQL("INSERT INTO flavor (flavorId, flavorDescription, flavorSituation) " +
                    "SELECT flavorId, flavorDescription, flavorSituation FROM flavorTemp; " +
                    "DROP TABLE flavorTemp;"
            );

            db.execSQL("ALTER TABLE tableOrder ADD COLUMN syncroId TEXT");

            update7(db);
            update8(db,oldVersion);
            update9(db,oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // Only prodFlavor is created before the shared flavor rebuild.
        if(oldVersion == 3 && newVersion == 19){
            createProdFlavor(db);
            db.execSQL("CREATE TABLE flavorTemp AS SELECT * FROM flavor;");
            db.execSQL("DROP TABLE flavor;");

            createFlavor(db);

            db.execSQL("INSERT INTO flavor (flavorId, flavorDescription, flavorSituation) " +
                    "SELECT flavorId, flavorDescription, flavorSituation FROM flavorTemp; " +
                    "DROP TABLE flavorTemp;"
            );

            db.execSQL("ALTER TABLE tableOrder ADD COLUMN syncroId TEXT");

            update7(db);
            update8(db,oldVersion);
            update9(db,oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // Starts at the flavor rebuild; the later steps match the branches above.
        if(oldVersion == 4 && newVersion == 19){

            db.execSQL("CREATE TABLE flavorTemp AS SELECT * FROM flavor;");
            db.execSQL("DROP TABLE flavor;");

            createFlavor(db);

            db.execSQL("INSERT INTO flavor (flavorId, flavorDescription, flavorSituation) " +
                    "SELECT flavorId, flavorDescription, flavorSituation FROM flavorTemp; " +
                    "DROP TABLE flavorTemp;"
            );

            db.execSQL("ALTER TABLE tableOrder ADD COLUMN syncroId TEXT");

            update7(db);
            update8(db,oldVersion);
            update9(db,oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // The flavor rebuild is skipped from here on, which is why update9 and update18 add flavor
        // columns only when oldVersion is 5 or more.
        if(oldVersion == 5 && newVersion == 19){


            db.execSQL("ALTER TABLE tableOrder ADD COLUMN syncroId TEXT");

            update7(db);
            update8(db,oldVersion);
            update9(db,oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // syncroId is not added here, unlike branches 1 to 5, so this branch starts at update7.
        if(oldVersion == 6 && newVersion == 19){
            update7(db);
            update8(db,oldVersion);
            update9(db,oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // The product and item rebuild in update7 is skipped, so update8 and later steps add those
        // columns with ALTER TABLE.
        if(oldVersion == 7 && newVersion == 19){
            update8(db, oldVersion);
            update9(db, oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // qtdflavor is not added here, so this branch starts at update9.
        if(oldVersion == 8 && newVersion == 19){
            update9(db, oldVersion);
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // update9's add-on tables are not created again, which would fail on tables that already
        // exist.
        if(oldVersion == 9 && newVersion == 19){
            createWaiter(db);
            createClientCard(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // waiter already exists at this version, so it gets waiterPassword through update12
        // instead of being created.
        if(oldVersion == 10 && newVersion == 19){
            createClientCard(db);
            update12(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        // clientCard already exists at this version, so only the password column and later steps
        // remain.
        if(oldVersion == 11 && newVersion == 19){
            update12(db);
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 12 && newVersion == 19){
            update13(db,oldVersion);
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 13 && newVersion == 19){
            update14(db,oldVersion);
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 14 && newVersion == 19){
            update15(db);
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 15 && newVersion == 19){
            update16(db,oldVersion);
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 16 && newVersion == 19){
            update17(db,oldVersion);
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 17 && newVersion == 19){
            update18(db,oldVersion);
            update19(db,oldVersion);
        }

        if(oldVersion == 18 && newVersion == 19){
            update19(db,oldVersion);
        }



    }

    /**
     * Adds the production-location table and the per-product and per-item print-location columns;
     * below 7, update7 has rebuilt product and item with them.
     */
    private void update19(SQLiteDatabase db,Integer oldVersion){
        // localProducao is created on every upgrade path, since no earlier step creates it.
        createLocalProducao(db);
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE product ADD COLUMN prd_varios_local_imp TEXT");
            db.execSQL("ALTER TABLE item ADD COLUMN local_imp INTEGER");
        }
    }

    /**
     * Adds festival and min/max flavor columns; below 7 product, and below 5 flavor, were rebuilt
     * with them.
     */
    private void update18(SQLiteDatabase db,Integer oldVersion){
        // prd_prodfestival is added only from 7 and up, flavor_min and flavor_max only from 5 and
        // up.
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE product ADD COLUMN prd_prodfestival INTEGER");
        }
        if(oldVersion >= 5) {
            db.execSQL("ALTER TABLE flavor ADD COLUMN flavor_min INTEGER");
            db.execSQL("ALTER TABLE flavor ADD COLUMN flavor_max INTEGER");
        }
    }

    /**
     * The new status columns are set to 'A' on every existing row so they do not stay null. Below
     * 9, update9 has created others and otherItem with them.
     */
    private void update17(SQLiteDatabase db,Integer oldVersion){
        if(oldVersion >= 9) {
            db.execSQL("ALTER TABLE otherItem ADD COLUMN ouistatus TEXT");
            db.execSQL("ALTER TABLE others ADD COLUMN otherstatus TEXT");
        }
        // These updates run for every starting version, including tables that update9 or an ALTER
        // has just created.
        db.execSQL("UPDATE others SET otherstatus = 'A'");
        db.execSQL("UPDATE otherItem SET ouistatus = 'A'");
    }

   /**
    * Below 7, update7 has already rebuilt item with vunit.
    */
   private void update16(SQLiteDatabase db,Integer oldVersion){
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE item ADD COLUMN vunit REAL");
        }
    }

    /**
     * Runs for every starting version because tableOrder is never rebuilt.
     */
    private void update15(SQLiteDatabase db){
        db.execSQL("ALTER TABLE tableOrder ADD COLUMN obs TEXT");
    }

    /**
     * Below 7, prd_festival already came with the product rebuild.
     */
    private void update14(SQLiteDatabase db,Integer oldVersion){
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE product ADD COLUMN prd_festival TEXT");
        }
    }

    /**
     * Existing orders get fractionate 'N'. Below 7, product was rebuilt with prd_frac.
     */
    private void update13(SQLiteDatabase db,Integer oldVersion){
        //ALTERAR TABELA tableOrder
        db.execSQL("ALTER TABLE tableOrder ADD COLUMN fractionate TEXT");
        //ALTERAR TABELA product
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE product ADD COLUMN prd_frac TEXT");
        }
        db.execSQL("UPDATE tableOrder SET fractionate='N'");

    }

    /**
     * Called only from the branches for versions 10 and 11; older paths create waiter with the
     * column included.
     */
    private void update12(SQLiteDatabase db){
        //ADICIONAR NOVOS CAMPOS PARA O WAITER
        db.execSQL("ALTER TABLE waiter ADD COLUMN waiterPassword TEXT");
    }

    /**
     * The four add-on tables are created for every caller, and only branches from version 8 or
     * lower call this method.
     */
    private void update9(SQLiteDatabase db,Integer oldVersion){

        if(oldVersion >= 7){
            db.execSQL("ALTER TABLE product ADD COLUMN qtdFlavorMax INTEGER");
            db.execSQL("ALTER TABLE item ADD COLUMN notesOther TEXT");
        }
        if(oldVersion >= 5) {
            db.execSQL("ALTER TABLE flavor ADD COLUMN flavorType TEXT");
            db.execSQL("ALTER TABLE flavor ADD COLUMN flavorPrice REAL");
        }

        createOthers(db);
        createProductOther(db);
        createOtherItem(db);
        createItemOtherOrder(db);

    }

    /**
     * qtdflavor is set to 0 on every product row, including rows copied by update7, where the
     * column would otherwise stay null.
     */
    private void update8(SQLiteDatabase db, Integer oldVersion){
        if(oldVersion >= 7) {
            db.execSQL("ALTER TABLE product ADD COLUMN qtdflavor INTEGER");
        }
        db.execSQL("UPDATE product SET qtdflavor=0");
    }

    /**
     * Copy, drop, recreate, copy back: only the listed columns survive the rebuild. Newer columns
     * start null unless a later step fills them, for example update8 for qtdflavor.
     */
    private void update7(SQLiteDatabase db){

        db.execSQL("CREATE TABLE prodTemp AS SELECT * FROM product;");
        db.execSQL("DROP TABLE product;");

        createProduct(db);

        db.execSQL("INSERT INTO product (productId, name, price, productCode, confirmation, productFlavor) " +
                "SELECT productId, name, price, productCode, confirmation, productFlavor FROM prodTemp; " +
                "DROP TABLE prodTemp;"
        );

        db.execSQL("CREATE TABLE itemTemp AS SELECT * FROM item;");
        db.execSQL("DROP TABLE item;");

        createItem(db);

        // Item rows keep their itemId, so the itemId links held by itemFlavor still match after
        // the rebuild.
        db.execSQL("INSERT INTO item (itemId, orderId, prodId, prodCode, prodName, quantity, card, notes, confirmed) " +
                "SELECT itemId, orderId, prodId, prodCode, prodName, quantity, card, notes, confirmed FROM itemTemp; " +
                "DROP TABLE itemTemp;"
        );

    }

    private void createOrder(SQLiteDatabase db){
        // fractionate, obs and syncroId are in this definition, so a fresh install needs none of
        // the upgrade ALTERs on tableOrder.
        db.execSQL("CREATE TABLE tableOrder (orderId INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, device TEXT, frn_codigo INTEGER,tableNumber INTEGER,send INTEGER,confirmed INTEGER,fractionate TEXT, obs TEXT, syncroId TEXT)");
    }

    private void createItem(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE item(itemId INTEGER PRIMARY KEY AUTOINCREMENT, orderId INTEGER, prodId INTEGER,local_imp INTEGER,prodCode TEXT, prodName TEXT, quantity REAL, card INTEGER, notes TEXT, notesOther TEXT, confirmed TEXT, vunit REAL," +
                "FOREIGN KEY (orderId) REFERENCES tableOrder (orderId))");
    }

    private void createProduct(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE product (productId INTEGER PRIMARY KEY, name TEXT,price REAL,productCode TEXT,confirmation TEXT, productFlavor TEXT,qtdflavor INTEGER,prd_prodfestival INTEGER,prd_frac TEXT, prd_festival TEXT, qtdFlavorMax INTEGER,prd_varios_local_imp TEXT)");
    }

    private void createFlavor(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE flavor (flavorId INTEGER PRIMARY KEY, flavorDescription TEXT," +
                "flavorSituation TEXT, productId INTEGER,flavor_min INTEGER,flavor_max INTEGER,flavorType TEXT,flavorPrice REAL," +
                "FOREIGN KEY (productId) REFERENCES product (productId))");
    }

    private void createItemFlavor(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE itemFlavor(itemFlavorId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId INTEGER , flavorId INTEGER, piece INTEGER,notes TEXT," +
                "FOREIGN KEY (itemId) REFERENCES item (itemId))");
    }

    private void createProdDayWeek(SQLiteDatabase db){
        db.execSQL("CREATE TABLE prodDayWeek(prodDayId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "productId INTEGER, startTime TEXT, endTime TEXT,day TEXT,sequence INTEGER," +
                "FOREIGN KEY (productId) REFERENCES product (productId))");
    }

    private void createProdFlavor(SQLiteDatabase db){
        // The composite primary key allows each product-flavor pair only once.
        db.execSQL("CREATE TABLE prodFlavor(productId INTEGER, flavorId INTEGER," +
                " PRIMARY KEY (productId,flavorId)," +
                " FOREIGN KEY (productId) REFERENCES product (productId)," +
                " FOREIGN KEY (flavorId) REFERENCES flavor (flavorId))");
    }

    private void createOthers(SQLiteDatabase db){
        //TABELA DE GRUPO DE ADICIONAIS
        db.execSQL("CREATE TABLE others(otherId INTEGER PRIMARY KEY, otherDesc TEXT,othermin INTEGER,otherstatus TEXT,othermax INTEGER)");
    }

    private void createProductOther(SQLiteDatabase db){
        //TABELA DE GRUPO DE ADICIONAIS POR PRODUTOS
        db.execSQL("CREATE TABLE productOther(otherId INTEGER, productId INTEGER," +
                " FOREIGN KEY (otherId) REFERENCES others (otherId)," +
                "FOREIGN KEY (productId) REFERENCES product (productId))");

        // Indexes productOther by productId, the column that lookups by product filter on.
        db.execSQL("CREATE INDEX index_product_other ON productOther(productId);");
    }

    private void createOtherItem(SQLiteDatabase db){
        //TABELA DE ADICIONAIS
        db.execSQL("CREATE TABLE otherItem(ouiId INTEGER PRIMARY KEY, ouiDesc TEXT, otherId INTEGER, ouiPrice REAL, ouistatus TEXT," +
                " FOREIGN KEY (otherId) REFERENCES productOther (otherId))");
    }

    private void createItemOtherOrder(SQLiteDatabase db) {
        //ADICIONAIS ESCOLHIDOS NO PEDIDO
        db.execSQL("CREATE TABLE itemOtherOrder(itemOtherOrderId INTEGER PRIMARY KEY AUTOINCREMENT," +
                "itemId INTEGER , ouiId INTEGER," +
                " FOREIGN KEY (itemId) REFERENCES item (itemId))");
    }

    private void createWaiter(SQLiteDatabase db){
        //TABELA COM AS INFORMAÇÕES DO COLABORADOR QUE ESTÁ LOGADO NO APP
        db.execSQL("CREATE TABLE waiter (waiterId INTEGER PRIMARY KEY, waiterName TEXT,waiterPassword TEXT)");
    }

    private void createClientCard(SQLiteDatabase db){
        //CRIAR TABELA COM DADOS DOS CLIENTES QUE USARÃO CARTÃO
        db.execSQL("CREATE TABLE clientCard (card INTEGER PRIMARY KEY, client INTEGER,clientName TEXT,clientDocument TEXT,clientEmail TEXT,clientGender TEXT,clientTel TEXT)");
    }

    private void createLocalProducao(SQLiteDatabase db){
        //TABELA COM OS LOCAIS DE PRODUÇÃO DOS PRODUTOS (VARIOS LOCAIS DE IMPRESSÃO)
        db.execSQL("CREATE TABLE localProducao (lcp_codigo INTEGER PRIMARY KEY, lcp_descricao TEXT,lcp_sit TEXT)");
    }

}
