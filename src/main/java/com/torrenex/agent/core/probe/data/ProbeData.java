package com.torrenex.agent.core.probe.data;

import com.torrenex.agent.core.api.control.ControlType;
import com.torrenex.agent.core.probe.model.MetricRule;
import com.torrenex.agent.core.probe.model.Statistics;
import com.torrenex.agent.core.shared.config.probes.ColumnType;
import com.torrenex.agent.core.shared.config.probes.ProbeCatalog;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a probe records: the columns of its control objects, its operations (names in column order
 * and the event index of each) and its telemetries, each kept in a metric slot.
 */
public class ProbeData extends ProbeCatalog {
	private String openedText = "", closedText = "";
	private String[] operationNames = new String[0];
	private int[] operationIndexes = new int[0];
	private final List<String> columns = new ArrayList<>();
	private final List<MetricRule> rules = new ArrayList<>();
	/**
	 * Per rule, the operation indexes whose events it counts.
	 */
	private final List<int[]> ruleOperations = new ArrayList<>();

	public ProbeData() {
		this("");
	}

	public ProbeData(String name) {
		super(name);
	}

	public ProbeData openedText(String text) {
		openedText = text;
		return this;
	}

	public ProbeData closedText(String text) {
		closedText = text;
		return this;
	}

	public void setOperationNames(String[] names) {
		operationNames = names;
	}

	public void setOperationIndexes(int[] indexes) {
		operationIndexes = indexes;
	}

	public void addColumn(String column, ColumnType type, boolean shown) {
		// Only the column name is kept; type and shown are neither stored nor written.
		columns.add(column);
	}

	public void addTelemetryGroup(String group) {
	}

	/**
	 * A telemetry of the number of open control objects.
	 */
	public void addTelemetry(String telemetry, String key) {
		// Rule type 2 counts no operations, so its operation list is empty.
		addRule(telemetry, 2, new int[0]);
	}

	/**
	 * A telemetry of the number of operations in the given columns.
	 */
	public void addOperationTelemetry(String telemetry, int[] columns, String key, boolean shown) {
		addRule(telemetry, 3, columns);
	}

	/**
	 * A telemetry of the summed amounts of the operations in the given columns.
	 */
	public void addThroughputTelemetry(String telemetry, int[] columns, String key, boolean shown) {
		addRule(telemetry, 4, columns);
	}

	/**
	 * A telemetry of the mean duration of the operations in the given columns.
	 */
	public void addDurationTelemetry(String telemetry, int[] columns, String key, boolean shown) {
		addRule(telemetry, 5, columns);
	}

	private void addRule(String telemetry, int type, int[] columns) {
		int[] ops = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			// A column inside the table maps to its operation index; any other column is used as
			// an index itself. Indexes {4, 7} with columns {1, 5} give {7, 5}.
			ops[i] = columns[i] < operationIndexes.length ? operationIndexes[columns[i]] : columns[i];
		}
		// The third argument is the metric slot, the rule's position in rules; rules and
		// ruleOperations must stay index-aligned.
		rules.add(new MetricRule(telemetry, type, rules.size()));
		ruleOperations.add(ops);
	}

	public void mapOperation(String operation, int[] columns) {
	}

	public boolean hasMetrics() {
		return !rules.isEmpty();
	}

	public int getMetricSlotCount() {
		return rules.size();
	}

	/**
	 * The operation names, in column order.
	 */
	public String[] getMetricDefinitions() {
		return operationNames;
	}

	/**
	 * Operation index to column.
	 */
	public Map<Integer, Integer> getMetricIndexes() {
		Map<Integer, Integer> map = new HashMap<>();
		// If two columns share an operation index, the later column wins.
		for (int col = 0; col < operationIndexes.length; col++) {
			map.put(operationIndexes[col], col);
		}
		return map;
	}

	/**
	 * Operation index to the rules that count its events.
	 */
	public Map<Integer, List<MetricRule>> getOperationRules() {
		Map<Integer, List<MetricRule>> map = new HashMap<>();
		for (int i = 0; i < rules.size(); i++) {
			// A rule that lists an operation twice appears twice in that operation's list.
			for (int op : ruleOperations.get(i)) {
				List<MetricRule> opRules = map.get(op);
				if (opRules == null) {
					opRules = new ArrayList<>();
					map.put(op, opRules);
				}
				opRules.add(rules.get(i));
			}
		}
		return map;
	}

	public int getSampledValueCount() {
		return 0;
	}

	public Statistics getStatistics() {
		return new Statistics();
	}

	public Set<ControlType> getControlTypes() {
		// Every control type, whatever the probe's data holds.
		return EnumSet.allOf(ControlType.class);
	}

	public List<MetricRule> getMetricRules() {
		// The live list; read replaces its contents.
		return rules;
	}

	public Collection<String> getPayloads() {
		// One payload named after the probe, and only when it has events.
		return hasEvents() ? Collections.singletonList(name) : Collections.<String>emptyList();
	}

	public boolean isFlaggedByDefault() {
		return true;
	}

	public boolean isEnabledByDefault() {
		return true;
	}

	/**
	 * Whether payload records are written with their names (else the names follow as ids).
	 */
	public boolean getWriteMode() {
		return false;
	}

	/**
	 * The field order here must match read exactly. Both sides write string lists with a count
	 * first.
	 */
	public void write(DataOutput out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(openedText);
		out.writeUTF(closedText);
		writeStrings(out, operationNames);
		out.writeInt(operationIndexes.length);
		for (int i : operationIndexes) {
			out.writeInt(i);
		}
		writeStrings(out, columns.toArray(new String[0]));
		out.writeInt(rules.size());
		for (int i = 0; i < rules.size(); i++) {
			out.writeUTF(rules.get(i).getName());
			out.writeInt(rules.get(i).getType());
			out.writeInt(ruleOperations.get(i).length);
			for (int op : ruleOperations.get(i)) {
				out.writeInt(op);
			}
		}
	}

	/**
	 * Reads what write wrote; the name read wins over the given one.
	 */
	public void read(DataInput in, String probeName, int version) throws IOException {
		// probeName and version are not used; the stream decides everything.
		name = in.readUTF();
		openedText = in.readUTF();
		closedText = in.readUTF();
		operationNames = readStrings(in);
		operationIndexes = new int[in.readInt()];
		for (int i = 0; i < operationIndexes.length; i++) {
			operationIndexes[i] = in.readInt();
		}
		// The lists are cleared first, so a second read replaces rather than appends.
		columns.clear();
		Collections.addAll(columns, readStrings(in));
		rules.clear();
		ruleOperations.clear();
		for (int i = in.readInt(); i > 0; i--) {
			String telemetry = in.readUTF();
			int type = in.readInt();
			int[] ops = new int[in.readInt()];
			for (int j = 0; j < ops.length; j++) {
				ops[j] = in.readInt();
			}
			// Slots are renumbered in read order, which matches their order when written.
			rules.add(new MetricRule(telemetry, type, rules.size()));
			ruleOperations.add(ops);
		}
	}

	private static void writeStrings(DataOutput out, String[] strings) throws IOException {
		out.writeInt(strings.length);
		for (String s : strings) {
			out.writeUTF(s);
		}
	}

	private static String[] readStrings(DataInput in) throws IOException {
		String[] strings = new String[in.readInt()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}
}
