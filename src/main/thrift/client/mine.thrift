/*
 * Client side (ServerClient, MineClient) of the executor service of the mine server and of the
 * published sync service, with the information a server registers with its master or in ZooKeeper.
 *
 * The Java classes in com.valdarex.tempo.mine.server.client.thrift.gen are generated from this file and
 * committed (Debian thrift-compiler 0.17.0, one line adapted to the libthrift 0.12.0 runtime: see their header):
 *   thrift --gen java:generated_annotations=suppress -out src/main/java src/main/thrift/client/mine.thrift
 * The mine server (src/main/thrift/server/mine.thrift) carries the same IDL under its own namespace.
 */
namespace java com.valdarex.tempo.mine.server.client.thrift.gen

struct MineServerInfo {
  1: string host,
  2: i32 port,
  3: i32 pid,
  4: i8 isBusy,
  5: i64 lastContact,
  6: string runingAppExeId,
  7: string runingAppName
}

/* killJob's "no running process", as the mine server declares it */
exception TNotFoundInExcutingProcessException {
  1: string message,
  2: string serviceInfo
}

service ExecutorServer {
  string execute(1: string flowXML),
  string getStatus(1: string para),
  string killJob(1: string para) throws (1: TNotFoundInExcutingProcessException notFound),
  string getJobs(),
  string getLog(1: string para),
  string getServiceType(),
  string registSlave(1: MineServerInfo slave),
  string getResult(1: string exeId),
  list<MineServerInfo> listSlaves()
}
