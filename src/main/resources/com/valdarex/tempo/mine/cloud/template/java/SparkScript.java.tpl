#import
import java.util.*;

import org.apache.spark.sql.*;
import org.apache.spark.sql.types.*;
import static org.apache.spark.sql.functions.*;

import com.valdarex.tempo.mine.cloud.script.lang.java.im.AbstractJavaCodeScript;
import com.valdarex.tempo.mine.operator.datameta.Model;

/**
 * Java code node: custom() reads the in ports (getInPortDataset, getInPortModel, getInPortValue)
 * and sets the out ports (setOutPortValue) and the node insight (setNodeInsight).
 */
public class SparkScriptUuid#ID extends AbstractJavaCodeScript {

	private static final long serialVersionUID = 1L;

	@Override
	public void custom() {
#source
	}
}
