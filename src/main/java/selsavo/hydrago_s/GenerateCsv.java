package selsavo.hydrago_s;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class GenerateCsv {
    /**
     * Overwrites file with dataString. The writer it returns is already closed, or null if
     * opening failed. Errors are only printed.
     */
    public static FileWriter generateCsvFile(File file, String dataString)
    {
        FileWriter writer = null;
        try{
            writer = new FileWriter(file);
            writer.append(dataString);
            writer.flush();
        }catch(IOException e) {
            e.printStackTrace();
        } finally
        {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        return writer;
    }
}
