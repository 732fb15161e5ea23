#import
import java.util.*;

import org.apache.spark.sql.*;
import org.apache.spark.sql.types.*;
import static org.apache.spark.sql.functions.*;

import com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.im.Abstractjavacodeinteraction;
import com.valdarex.tempo.mine.operator.datameta.Model;

/**
 * Java interaction node: custom() reads the in ports (getInPortDataset, getInPortModel,
 * getInPortValue) and sets the out ports (setOutPortValue).
 */
public class SparkScriptUuid#ID extends Abstractjavacodeinteraction {

	@Override
	public void custom() {
#source
	}
}
