// Stand-in for the Kingdee Cosmic platform: BOTP link tracking over the stand-in link table botp_link
// (source table id, bill id, entry id -> target table id, bill id, entry id), which data fills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

	/** Option variable: only the direct links (else the whole chain). */
	public static final String ONLY_DIRECT = "botp_track_only_dirt_link";

	/** The rows pushed from the given entry rows of the entity. */
	public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		TableDefine table = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey);
		if (table == null) {
			return new ArrayList<>();
		}
		Set<Long> tables = new HashSet<>(Arrays.asList(table.getTableId()));
		return track(tables, billIds, entryIds, true, option);
	}

	/** The rows pushed from any row of the given bills of the entity. */
	public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
		Set<Long> tables = new HashSet<>();
		ConvertMetaServiceHelper.loadTableDefines(entityNumber).forEach(t -> tables.add(t.getTableId()));
		return track(tables, billIds, null, true, option);
	}

	/** The links by which the given entry rows of the entity were pushed (each row's getSId() is its source). */
	public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds,
			OperateOption option) {
		TableDefine table = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey);
		if (table == null) {
			return new ArrayList<>();
		}
		Set<Long> tables = new HashSet<>(Arrays.asList(table.getTableId()));
		return track(tables, billIds, entryIds, false, option);
	}

	private static List<BFRow> track(Set<Long> tables, Long[] billIds, Long[] entryIds, boolean down, OperateOption option) {
		List<BFRow> links = new ArrayList<>();
		for (DynamicObject lk : QueryServiceHelper.query("botp_link",
				"stableid,sbillid,sentryid,ttableid,tbillid,tentryid", new QFilter[0])) {
			links.add(new BFRow(new BFRowId(lk.getLong("ttableid"), lk.getLong("tbillid"), lk.getLong("tentryid")),
					new BFRowId(lk.getLong("stableid"), lk.getLong("sbillid"), lk.getLong("sentryid"))));
		}
		Set<Long> bills = billIds == null ? null : new HashSet<>(Arrays.asList(billIds));
		Set<Long> entries = entryIds == null ? null : new HashSet<>(Arrays.asList(entryIds));
		boolean onlyDirect = option != null && "true".equalsIgnoreCase(option.getVariableValue(ONLY_DIRECT));
		List<BFRow> result = new ArrayList<>();
		List<BFRowId> frontier = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (BFRow lk : links) {
			BFRowId from = down ? lk.getSId() : lk.getId();
			if (tables.contains(from.getTableId()) && (bills == null || bills.contains(from.getBillId()))
					&& (entries == null || entries.contains(from.getEntryId())) && seen.add(lk.toString())) {
				result.add(lk);
				frontier.add(down ? lk.getId() : lk.getSId());
			}
		}
		while (!onlyDirect && !frontier.isEmpty()) {
			Set<String> next = new HashSet<>();
			frontier.forEach(r -> next.add(r.toString()));
			frontier = new ArrayList<>();
			for (BFRow lk : links) {
				BFRowId from = down ? lk.getSId() : lk.getId();
				if (next.contains(from.toString()) && seen.add(lk.toString())) {
					result.add(lk);
					frontier.add(down ? lk.getId() : lk.getSId());
				}
			}
		}
		return result;
	}
}
