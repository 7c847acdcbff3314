/*
 * Serialises a boundary relation for the relations work file. readFromStream reads the fields in
 * exactly the order writeToStream writes them, so both must change together.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A boundary relation: its name, its class (admin_level) and its member ways with their roles.
 */
public class RelationRecord implements Var<RelationRecord> {

	public long id;
	public String name;
	public int clazz;
	public long[] wayIds;
	public String[] roles;

	@Override
	public void writeToStream(OutStream out) {
		VarNum.writeUnsigned(id, out);
		// A null name is written as empty, so it reads back as "" rather than null.
		new VarString(null == name ? "" : name).writeToStream(out);
		VarNum.writeUnsigned(clazz, out);
		// Each way id is followed by its role, so wayIds and roles must be the same length.
		VarNum.writeUnsigned(wayIds.length, out);
		for (int i = 0; i < wayIds.length; i++) {
			VarNum.writeUnsigned(wayIds[i], out);
			new VarString(roles[i]).writeToStream(out);
		}
	}

	@Override
	public RelationRecord readFromStream(InStream in) {
		id = VarNum.readUnsigned(in);
		name = new VarString().readFromStream(in).toString();
		clazz = (int) VarNum.readUnsigned(in);
		// Counts and clazz are stored unsigned and narrowed to int when read.
		wayIds = new long[(int) VarNum.readUnsigned(in)];
		roles = new String[wayIds.length];
		for (int i = 0; i < wayIds.length; i++) {
			wayIds[i] = VarNum.readUnsigned(in);
			roles[i] = new VarString().readFromStream(in).toString();
		}
		return this;
	}

	@Override
	public String toString() {
		return "relation " + id + " '" + name + "' clazz=" + clazz + " ways=" + Arrays.toString(wayIds) + " roles=" + Arrays.toString(roles);
	}
}
