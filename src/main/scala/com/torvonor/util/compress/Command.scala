/*
 * Runs external command lines as child processes, draining their stdout and stderr into the Logger
 * on a shared two-thread pool. Builder collects arguments into a Command, whose execute returns a
 * deferred check that the exit code is zero.
 */
package com.torvonor.util.compress

import java.io.{BufferedReader, File, InputStream, InputStreamReader}

import com.torvonor.util.async.Threading
import com.torvonor.util.{ErrorUtil, Generator, Logger, ResourceUtil}

private[compress] object Command {
  /**
   * Two threads let stdout and stderr drain at the same time, so a full pipe does not stall the
   * child.
   */
  private val ToolExecutor = new Threading("tool", 2, deamon = true)

  def builder(args: String*) = new Builder(args: _*)

  def exec(command: Array[String], envp: Array[String], dir: File): Int = {
    val p: Process = Runtime.getRuntime.exec(command, envp, dir)
    val inputStream = p.getInputStream
    val errorStream = p.getErrorStream

    // Consume the output
    ToolExecutor.submit(streamer(inputStream, ">"))
    ToolExecutor.submit(streamer(errorStream, ">>>"))

    p.waitFor()
  }

  private def streamer(is: InputStream, separator: String) = {
    ErrorUtil.errorHide {
      ResourceUtil.autoClosable(new BufferedReader(new InputStreamReader(is))) { br =>
        Generator.onFunction(br.readLine()).foreach { line =>
          Logger.log(s"$separator $line")
        }
      }
    }
  }

}

private[compress] final class Builder(initArgs: String*) {
  val arguments = scala.collection.mutable.Buffer(initArgs: _*)

  def +=(arg: String): Unit = arguments += arg

  def ++=(args: Iterable[String]): Unit = arguments ++= args

  def ++=(args: String*): Unit = arguments ++= args

  def build = new Command(arguments.toArray)

}

private[compress] final class Command(args: Array[String]) {

  /**
   * Nothing runs until the returned function is called; it yields true only for exit code 0 and
   * rethrows any exception with the directory and command line.
   */
  def execute(dir: File) = {
    () => try {
      Command.exec(args, null, dir) == 0
    } catch {
      case ex: Exception => throw new RuntimeException(s"Executing on $dir the command: $ex\n${args.mkString(" ")}\n")
    }
  }

  override def toString(): String =
    s"Command=${args.mkString(" ")}"

}
