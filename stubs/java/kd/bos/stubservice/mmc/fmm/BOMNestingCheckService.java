// Stand-in for the manufacturing cloud's (mmc/fmm) BOMNestingCheckService: finds nested (套娃) BOMs in pdm_mftbom.
package kd.bos.stubservice.mmc.fmm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * bomCheck(bomNumbers): for each BOM number given, walks its tree (a component's own BOMs below it); where a
 * component's material is one of its ancestors' materials, the BOM is nested. Answers one list per nested tree,
 * the rows of the loop (number, materialname, entrymaterialname, entryreplaceplan; "0" = no replace plan); an
 * alternative component (replace plan set, not the plan's first row) comes after its plan's main row.
 */
public class BOMNestingCheckService {

	private static class Line {
		long material;
		String materialName;
		long plan;
		Line main;
	}

	private static class Bom {
		String number;
		long material;
		String materialName;
		final List<Line> lines = new ArrayList<>();
	}

	public ArrayList<ArrayList<Map<String, String>>> bomCheck(List<String> bomNumbers) {
		Map<String, Bom> byNumber = new LinkedHashMap<>();
		Map<Long, List<Bom>> byMaterial = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "id,number,material,material.name,"
				+ "entry.entrymaterial,entry.entrymaterial.name,entry.entryreplaceplan", null, "number,entry.seq")) {
			Bom bom = byNumber.get(row.getString("number"));
			if (bom == null) {
				bom = new Bom();
				bom.number = row.getString("number");
				bom.material = row.getLong("material");
				bom.materialName = row.getString("material.name");
				byNumber.put(bom.number, bom);
				byMaterial.computeIfAbsent(bom.material, k -> new ArrayList<>()).add(bom);
			}
			if (row.getLong("entry.entrymaterial") == 0L) {
				continue;
			}
			Line line = new Line();
			line.material = row.getLong("entry.entrymaterial");
			line.materialName = row.getString("entry.entrymaterial.name");
			line.plan = row.getLong("entry.entryreplaceplan");
			for (Line other : bom.lines) {
				if (line.plan != 0L && other.plan == line.plan && other.main == null) {
					line.main = other;
					break;
				}
			}
			bom.lines.add(line);
		}
		ArrayList<ArrayList<Map<String, String>>> result = new ArrayList<>();
		for (String number : new LinkedHashSet<>(bomNumbers)) {
			Bom bom = byNumber.get(number);
			if (bom == null) {
				continue;
			}
			Map<String, Map<String, String>> found = new LinkedHashMap<>();
			List<Long> ancestors = new ArrayList<>();
			ancestors.add(bom.material);
			walk(bom, ancestors, new ArrayList<>(), byMaterial, found, new HashSet<String>());
			if (!found.isEmpty()) {
				result.add(new ArrayList<>(found.values()));
			}
		}
		return result;
	}

	private void walk(Bom bom, List<Long> ancestors, List<Object[]> path, Map<Long, List<Bom>> byMaterial,
			Map<String, Map<String, String>> found, Set<String> onPath) {
		onPath.add(bom.number);
		int depth = ancestors.size() - 1;
		for (Line line : bom.lines) {
			// rows of the path so far, each with the depth of its BOM
			List<Object[]> rows = new ArrayList<>(path);
			if (line.main != null) {
				rows.add(new Object[] { depth, row(bom, line.main) });
			}
			rows.add(new Object[] { depth, row(bom, line) });
			int loop = ancestors.indexOf(line.material);
			if (loop >= 0) {
				// the loop: from the BOM whose material comes back, down to this row
				for (Object[] r : rows) {
					if ((Integer) r[0] >= loop) {
						@SuppressWarnings("unchecked")
						Map<String, String> m = (Map<String, String>) r[1];
						found.putIfAbsent(m.get("number") + "|" + m.get("entrymaterialname") + "|" + m.get("entryreplaceplan"), m);
					}
				}
				continue;
			}
			Collection<Bom> children = byMaterial.get(line.material);
			if (children == null) {
				continue;
			}
			ancestors.add(line.material);
			for (Bom child : children) {
				if (!onPath.contains(child.number)) {
					walk(child, ancestors, rows, byMaterial, found, onPath);
				}
			}
			ancestors.remove(ancestors.size() - 1);
		}
		onPath.remove(bom.number);
	}

	private Map<String, String> row(Bom bom, Line line) {
		Map<String, String> row = new HashMap<>();
		row.put("number", bom.number);
		row.put("materialname", bom.materialName);
		row.put("entrymaterialname", line.materialName);
		row.put("entryreplaceplan", String.valueOf(line.plan));
		return row;
	}
}
