package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Initialization of Dao objects per table.
 */

public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion, so each bump needs a matching oldVersion step in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "ElnoVikDb.sqlite";

	/**
	 * Each DAO field stays null until its getter first succeeds; if getDao fails the field stays
	 * null, the getter returns null and the next call tries again.
	 */
	private Dao<Clusters, Integer> clustersDao = null;
	private Dao<RelatedItems, Integer> relatedItemDao = null;
	private Dao<Images, Integer> imagesDao = null;
	private Dao<Topic, Integer> topicDao = null;
	private Dao<Source,Integer> sourceDao = null;
	private Dao<ItemMetadata,Integer> readNewsDao = null;
	private Dao<CommentMetadata,Integer> commentMetadataDao = null;
	private Dao<SoapboxMetadata,Integer> soapboxMetadataDao = null;
	private Dao<EngagementMetadata, Integer> engagementsDao = null;

	/**
	 * Passes the application context, so the helper keeps only that context, and opens
	 * DATABASE_NAME at DATABASE_VERSION.
	 */
	public OrmDatabaseHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Opens a file under a caller-chosen name and version; onCreate and onUpgrade still build the
	 * same tables and run the same steps for it.
	 */
	public OrmDatabaseHelper(Context context, String name, int version) {
		super(context.getApplicationContext(), name, null, version);
	}

	/**
	 * SQLiteOpenHelper calls this only for a database with no stored version, and the upgrade
	 * steps do not run for it. The current entity classes must therefore already describe the
	 * final schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Clusters.class);
			TableUtils.createTable(connectionSource, RelatedItems.class);
			TableUtils.createTable(connectionSource, Images.class);
			TableUtils.createTable(connectionSource, Topic.class);
			TableUtils.createTable(connectionSource, ItemMetadata.class);
			TableUtils.createTable(connectionSource,Source.class);
			TableUtils.createTable(connectionSource, CommentMetadata.class);
			TableUtils.createTable(connectionSource, EngagementMetadata.class);
			TableUtils.createTable(connectionSource, SoapboxMetadata.class);
		} catch (SQLException e) {
			// Android's SQLException is rethrown unchecked, which fails the open. A
			// java.sql.SQLException from TableUtils is only printed, leaving just the tables
			// created before it.
			Log.e(OrmDatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each if block applies one schema step for databases older than that version, so one call can
	 * chain several steps. For example, oldVersion 9 adds Topic.followed, creates SoapboxMetadata,
	 * adds CommentMetadata.type, adds RelatedItems.proprietaryContent, renames the dotless-ı
	 * tables and then sets every comment type to 0.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database,
						  ConnectionSource connectionSource, int oldVersion,
						  int newVersion) {
		try {
			LogUtils.LOGI("Database", String.format("Upgrade %d %d", oldVersion, newVersion));
			// Statements are collected first and executed in the order added, so steps that touch
			// the same table run in version order.
			List<String> allSql = new ArrayList<>();

			if (oldVersion < 2){
				allSql.add("alter table RelatedItems add column `isReadLater` INTEGER");
			}

			if (oldVersion < 3) {
				try {
					// getCreateTableStatements builds its SQL from the current Source class, so
					// the new table gets the columns that class has now.
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource,Source.class));
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 4) {
				// These columns are added under the old name ReadNews; the version 6 step renames
				// that table, so they must be queued before the rename.
				allSql.add("alter table ReadNews add column `locale` STRING default ''");
				allSql.add("alter table Topic add column `locale` STRING default ''");
			}

			if (oldVersion < 5) {
				try {
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource,CommentMetadata.class));
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 6) {
				// The column is added before the rename in the same list, so both statements find
				// the table under the name ReadNews.
				allSql.add("alter table ReadNews add column `activeTag` STRING default ''");
				allSql.add("alter table ReadNews rename to ItemMetadata");
			}

			if (oldVersion < 10) {
				allSql.add("alter table Topic add column `followed` INTEGER");
			}

			if (oldVersion < 11) {
				try {
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource,SoapboxMetadata.class));
					// When oldVersion is below 5, CommentMetadata is created in this same run from
					// the current class. The ALTER is therefore queued only for a table that
					// existed before this upgrade.
					if (oldVersion >= 5) {
						allSql.add("alter table CommentMetadata add column `type` INTEGER");
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion <12)
			{
				allSql.add("alter table RelatedItems add column `proprietaryContent` INTEGER");
			}

			if (oldVersion < 13)
			{
				// Runs directly on the database before the collected statements execute, so tables
				// stored under dotless-ı names already carry ASCII names when the queued ALTERs
				// address them.
				maybeRenameTurkishTables(database);
			}

			// If a statement throws, the loop stops and the remaining statements and the type
			// backfill are skipped. The catch below then records the failure.
			for (String sql : allSql) {
				database.execSQL(sql);
			}

			if (oldVersion < 11) {
				// Sets type to 0 on every CommentMetadata row. It must run after the loop because
				// the ALTER that adds the type column is one of the queued statements.
				database.execSQL("UPDATE COMMENTMETADATA set type = " + String.valueOf(0));
			}
		}
		catch(SQLException ex) {
			// The exception is sent to Crashlytics with oldVersion and newVersion as custom keys
			// and is not rethrown, so onUpgrade returns normally.
			Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", ex);
			FirebaseCrashlytics.getInstance().setCustomKey("oldVersion", oldVersion);
			FirebaseCrashlytics.getInstance().setCustomKey("newVersion", newVersion);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	private void maybeRenameTurkishTables(SQLiteDatabase db) {
		// Maps three dotless-ı spellings of the ItemMetadata, Images and RelatedItems table names
		// to their ASCII lowercase names; fixRename skips any name that is absent.
		HashMap<String, String> oldNameNewNamesTables = new HashMap<>(3);
		oldNameNewNamesTables.put("ıtemmetadata", "itemmetadata");
		oldNameNewNamesTables.put("ımages", "images");
		oldNameNewNamesTables.put("relatedıtems", "relateditems");
		fixRename(db, oldNameNewNamesTables);
	}

	/**
	 * @param oldNameNewNamesTables If table in key exist, it is going to be renamed to new name from it's value part.
	 */
	public void fixRename(SQLiteDatabase database, HashMap<String, String> oldNameNewNamesTables) {
		Set<String> oldTables = oldNameNewNamesTables.keySet();
		// Each entry is checked and renamed on its own, so a missing table or a failed rename does
		// not stop the other entries. For example, the pair ımages → images with table ımages
		// present runs "alter table ımages rename to images".
		for(String oldName : oldTables) {
			if (isTableExists(database, oldName)) {
				try {
					String cmd = String.format("alter table %1$s rename to %2$s", oldName, oldNameNewNamesTables.get(oldName));
					database.execSQL(cmd);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Looks the name up in sqlite_master with a bound parameter, so the match is exact and
	 * case-sensitive. Any error is printed and reported as false, and the cursor is closed on
	 * every path.
	 */
	public boolean isTableExists(SQLiteDatabase database, String tableName) {
		boolean isExists = false;
		Cursor cursor = null;
		try {
			String query = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
			cursor = database.rawQuery(query, new String[]{tableName});
			isExists = cursor.getCount() > 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return isExists;
	}

	/**
	 * This getter and the ones below share one pattern: the first successful getDao result is
	 * cached in the field, and a failure prints the error and returns null.
	 */
	public Dao<Clusters, Integer> getClustersDao() {
		if (null == clustersDao) {
			try {
				clustersDao = getDao(Clusters.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return clustersDao;
	}

	public Dao<RelatedItems, Integer> getRelatedItemsDao() {
		if (null == relatedItemDao) {
			try {
				relatedItemDao = getDao(RelatedItems.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return relatedItemDao;
	}

	public Dao<Images, Integer> getImagesDao() {
		if (null == imagesDao) {
			try {
				imagesDao = getDao(Images.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return imagesDao;
	}

	public Dao<Topic, Integer> getTopicDao() {
		if (null == topicDao) {
			try {
				topicDao = getDao(Topic.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
			return topicDao;
		}
		return topicDao;
	}

	public Dao<Source, Integer> getSourceDao() {
		if (null == sourceDao){
			try{
				sourceDao = getDao(Source.class);
			}catch (java.sql.SQLException e){
				e.printStackTrace();
			}
		}
		return sourceDao;
	}

	public Dao<ItemMetadata, Integer> getItemMetadataDao() {
		if (null == readNewsDao) {
			try {
				readNewsDao = getDao(ItemMetadata.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return readNewsDao;
	}

	public Dao<SoapboxMetadata, Integer> getSoapboxMetadataDao() {
		if (soapboxMetadataDao == null) {
			try {
				soapboxMetadataDao = getDao(SoapboxMetadata.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return soapboxMetadataDao;
	}

	public Dao<CommentMetadata, Integer> getCommentMetadataDao(){
		if (null == commentMetadataDao){
			try{
				commentMetadataDao = getDao(CommentMetadata.class);
			}catch (java.sql.SQLException e){
				e.printStackTrace();
			}
		}
		return commentMetadataDao;
	}

	public Dao<EngagementMetadata, Integer> getEngagementMetadataDao(){
		if (engagementsDao == null){
			try{
				engagementsDao = getDao(EngagementMetadata.class);
			}catch (java.sql.SQLException e){
				e.printStackTrace();
			}
		}
		return engagementsDao;
	}

	/**
	 * Drop all dao and re-created after.
	 */
	public void dropAllDao() {
		// Every table is dropped before any is recreated; ignoreErrors lets a missing table be
		// skipped. Source, CommentMetadata, EngagementMetadata and SoapboxMetadata keep their
		// rows. If a step fails part-way, the error is printed and any table not yet recreated
		// stays absent.
		try {
			TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
			TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
			TableUtils.dropTable(getConnectionSource(), Images.class, true);
			TableUtils.dropTable(getConnectionSource(), Topic.class, true);
			TableUtils.dropTable(getConnectionSource(), ItemMetadata.class, true);
			TableUtils.createTable(getConnectionSource(), Clusters.class);
			TableUtils.createTable(getConnectionSource(), RelatedItems.class);
			TableUtils.createTable(getConnectionSource(), Images.class);
			TableUtils.createTable(getConnectionSource(), Topic.class);
			TableUtils.createTable(getConnectionSource(), ItemMetadata.class);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drop clustersDao and related dao and re created.
	 */
	public void dropClusterDao() {
		// Empties only Clusters, RelatedItems and Images by dropping and recreating them, while
		// Topic and ItemMetadata keep their rows.
		try {
			TableUtils.dropTable(getConnectionSource(), Clusters.class, true);
			TableUtils.dropTable(getConnectionSource(), RelatedItems.class, true);
			TableUtils.dropTable(getConnectionSource(), Images.class, true);
			TableUtils.createTable(getConnectionSource(), Clusters.class);
			TableUtils.createTable(getConnectionSource(), RelatedItems.class);
			TableUtils.createTable(getConnectionSource(), Images.class);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	public long getDatabaseSize() {
		long page_size = 0;
		long page_count = 0;

		Cursor cursor_page_size = getReadableDatabase().rawQuery( "pragma page_size;", null );
		if (cursor_page_size.moveToFirst()){
			page_size = cursor_page_size.getLong( 0 );
			cursor_page_size.close();
		}

		Cursor cursor_page_count = getReadableDatabase().rawQuery( "pragma page_count;", null );
		if (cursor_page_count.moveToFirst()){
			page_count = cursor_page_count.getLong( 0 );
			cursor_page_count.close();
		}

		cursor_page_count.close();

		return page_size * page_count;
	}

	@Override
	public ConnectionSource getConnectionSource() {
		return super.getConnectionSource();
	}
}
