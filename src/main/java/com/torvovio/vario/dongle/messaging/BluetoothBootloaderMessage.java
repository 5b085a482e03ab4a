package com.torvovio.vario.dongle.messaging;

import android.content.Context;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.update.UpdateProgress;
import com.torvovio.update.UpdateResult;
import com.torvovio.update.UpdateStatus;
import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.exceptions.MessageException;
import com.torvovio.vario.listeners.IUpdatingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * BluetoothBootloaderMessage is a class designed for uploading firmware
 * updates to the hardware cell.  In order to stay consistent with the rest
 * of dongle communication (and the biggest pain in the ass), the only
 * informaton that is sent to this class is the returns from the hardware cell.
 * Each message is returned and then processed in this class.
 */
public class BluetoothBootloaderMessage extends MessageBase implements IFirmwareUpdater {
    /**
     * Constants
     */
    // Common Commands
    private static final byte RESET = 0x00;
    /**
     * Address bytes are all zero and are not read anywhere in this class; the write packet takes
     * its address from the update rows instead.
     */
    private static final byte ADDRU = 0x00;
    private static final byte ADDRH = 0x00;
    private static final byte ADDRL = 0x00;

    // Bootloader Commands
    private static final byte ER_FLASH = 0x03;    // Erase FLASH
    /**
     * The cell echoes this byte as the first byte of its reply after each block is written, which
     * processMessage uses to allow the next block.
     */
    private static final byte WT_FLASH = 0x02;   // Write to FLASH

    // Special Character definitions
    // Note that die with DLE have counter parts that are used to prevent special
    // characters from corrupting processor operations.
    public static final byte STX = 0x55;        // Start of .aif record
    /**
     * STX and ETX are both in the stuffing set, so any data byte equal to them is sent with a DLE
     * in front and cannot end a frame early.
     */
    public static final byte ETX = 0x04;        // End of .aif record
    private static final byte DLE = 0x05;        // Data Link Escape, use this to promote following
                                                // character to stand alone

    // Sub commands are commands that are not specified within a data packet but within
    // it's control.  Lets us send a single byte as a message and we don't need to create
    // an array just for one byte
    private static final byte VERIFY_OK = 0x08;

    /**
     * Blocks of 256 bytes are built in fillUpdateRows and sent as one write packet, which is why
     * getNextUpdateRow loops until at least 256 data bytes are collected.
     */
    private static final int WRITE_BLOCK = 256; // Number of bytes to be "programmed" at a time
    private static final int BYTES_PER_ADDRESS = 2;

    /**
     * Stays null when the no-argument constructor is used, so every method that logs needs the
     * Context constructor.
     */
    private FbLogger logger = null;

    /**
     * Neither progress counter is changed anywhere except reset, so both getters always return 0;
     * real progress goes through sendProgress.
     */
    private long totalProgressCount = 0;
    private long currentProgressCount = 0;

    /**
     * Filled by setFile; isNext returns false while this is null or empty.
     */
    private ArrayList<LineData> programLines = null;
    private ArrayList<UpdateRow> updateRows = null;
    /**
     * Upper 16 address bits from the last type 04 record; LineData reads it while parsing, so
     * records must be parsed in file order.
     */
    private int addressHigh = 0;
    /**
     * Index of the next 16-byte update row to send, not a block index; each write packet moves it
     * forward by 16.
     */
    private int rowIndex = 0;
    private IUpdatingListener listener;


    // Some booleans to keep track of where we are in the update
    private boolean    eraseSent = false;
    /**
     * The stage flags move forward in order: erase, then program, then verify, and getNextMessage
     * chooses the first stage not yet done.
     */
    private boolean    programSent = false;
    private boolean    verifySent = false;

    // Set to true when a program remark has been received from the cell
    private boolean readyForNextProgramMessage = false;

    /**
     * Once set, isNext returns false until reset clears it.
     */
    private boolean isError = false;


    /*************************************************************************
    * Constant Data arrays
    *************************************************************************/
    private final static Set<Byte> commands;

    static {
        // Bytes that must be preceded by DLE when sent; DLE is included so that a data byte equal
        // to DLE is escaped too.
        Set<Byte> cmds = new HashSet<>();

        // start and stop characters
        cmds.add(STX);
        cmds.add(ETX);
        cmds.add(DLE);

        // Shared by all instances, so it is made unmodifiable.
        commands = Collections.unmodifiableSet(cmds);
    } // End Of Static Block

    /**
     * Constructor without a context
     */
    public BluetoothBootloaderMessage() {
        // Dummy context
        super(null);
    }

    /**
     *
     * @param context Application context, must be supplied
     */
    public BluetoothBootloaderMessage(Context context) {
        // Context is passed to MessageBase and the logger; the no-argument constructor leaves the
        // logger null.
        super(context);

        logger = new FbLogger(context,BluetoothBootloaderMessage.class.getSimpleName());

    } // End of BluetoothBootloaderMessage


    /**
     * This method allows the system to set a listener with the bootloader so any
     * state changes can be communicated back to the listener
     * @param listener Currently set listener that will listen to this bootloader updater
     */
    @Override
    public void setListener(IUpdatingListener listener) {
        this.listener = listener;
    } // End of setListener

    @Override
    public void setUpdatingListener(IUpdatingListener listener) {
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processMessage(byte[] data) throws MessageException {
        // Replies from the cell are a status byte followed by its checksum, with no framing.
        if(data == null) {
            throw new MessageException("Failed to process message as data was null");
        }

        // All messages are 2 bytes
        if(data.length != 2) {
            throw new MessageException("Was expecting a message length of 2.  Received a message of " + data.length + " byte(s)");
        }

        // Validate checksum
        if(!isCheckSumValid(data)) {
            // A bad checksum restarts the whole sequence from the erase step.
            reset();
            throw new MessageException("Checksum from flight cell was invalid");
        }

        logger.fine("Message from cell is valid, process it");

        // A reply to erase or write only allows the next program packet; isNext waits on
        // readyForNextProgramMessage.
        if(data[0] == ER_FLASH){
            logger.fine("Erase successful");
            eraseSent = true;
            readyForNextProgramMessage = true;
            sendProgress();

        } else if ( data[0] == WT_FLASH ){
            logger.fine("Program message successful");
            readyForNextProgramMessage = true;
            sendProgress();
        } else if (data[0] == VERIFY_OK ){
            logger.fine("Update successful message received");
            verifySent = true;
            // listener must have been set before this point; setFile refuses to load without one.
            listener.updatingComplete(UpdateResult.Success);
        } else {
            // Any other reply halts the update, because isNext returns false while isError is set.
            isError = true;
            logger.severe("Unknown byte received (" + data[0] + ")");
            listener.updatingComplete(UpdateResult.UnknownError);
        }

    } // End of processMessage


    /**
     * Creates the erase program message
     * @return byte array that is set to the cell to issue the erase command
     */
    private byte[] getEraseMessage() {
        logger.fine("Creating erase message");
        // Treat all 16 bits like 8 bit addressing (i.e. don't multiple any address by two)
        // gets exact same reset vector calculating whether you use this erase variant or the 16 bit variant
        byte[] eraseCommand = {ER_FLASH, 0x2b, 0x00, 0x00, 0x00};

        return getDataPacket(eraseCommand);
    } // End of getEraseMessage


    /**
     * Create message that simply requests cell to compute the programmed memory
     * (from HEX file) by checking the internal flash memory) and compare them.
     * @return byte array that contains the data needed to issue the verify command
     */
    private byte[] getVerifyMessage() {
        logger.fine("Creating verify message");

        byte[] verifyCommand = {VERIFY_OK};

        return getDataPacket(verifyCommand);
    } // End of getVerifyMessage


    /**
     * Create message that simply requests cell to reset itself
     * @return byte array that has the command to reset the cell
     */
    private byte[] getResetMessage() {
        logger.fine("Creating reset message");
        // The reset command is two zero bytes, sent after verify has completed.
        byte[] resetCommand = {RESET,RESET};

        return getDataPacket(resetCommand);
    } // End of getResetMessage


    /**
     * Update rows hold 16 bytes each.  The bootloader requires 256
     * bytes at a time, so consecutive rows are combined into one block
     * @return Single byte array that will contain the data for the next 256 bytes
     * to write to the cell
     */
    private byte[] getNextUpdateRow() {
        String address = null;
        ArrayList<Byte> bytePacket = new ArrayList<>();
        UpdateRow updateRow = null;
        byte[] addressBytes = null;

        // Rows are taken in groups of 16 bytes until 256 are collected; fillUpdateRows only emits
        // full 256-byte blocks, so rowIndex stays inside the list.
        do {
            logger.fine("Using line " + (rowIndex +1 ) + " to build next row");
            updateRow = updateRows.get(rowIndex);

            if(address == null) {
                // Only the first row sets the address. It is halved, which turns a byte address
                // into a word address, so "001000" becomes 0x800.
                address = Integer.toHexString(Integer.parseInt(updateRow.address, 16) / 2);

                // Bootloader operates in 3 byte increments, OR zeros in
                // front if the address is only two bytes
                addressBytes = convertHexToByteArray(address, 3);

                logger.fine("Adding address " + address);
            } // End of if(address == null)

            for(int i = 0;i<updateRow.getDataLength();i++) {
                bytePacket.add(updateRow.getDataByte(i));
            } // End of for(int i = 0;i<updateRow.getDataLength();i++)

            rowIndex++;

        } while(bytePacket.size() < WRITE_BLOCK );

        logger.fine("Data packaged into a block of " + bytePacket.size() + " bytes");

        // Add command and address bytes
        bytePacket.add(0, addressBytes[0]);
        bytePacket.add(0, addressBytes[1]);
        bytePacket.add(0, addressBytes[2]);
        // WT_FLASH and then 0x01 lead the packet, which is then framed once more by
        // getNextMessage.
        bytePacket.add(0, (byte) 0x01);
        bytePacket.add(0, WT_FLASH);


        logger.fine("Sending to addru " + addressBytes[2] + ", addrh " + addressBytes[1] + ", addrl " + addressBytes[0]);
        Byte[] packedData = bytePacket.toArray(new Byte[bytePacket.size()]);

        return toPrimitive(packedData);
    } // End of getNextUpdateRow


    /**
     * Takes string formatted in hex and turns it into a byte array
     * @param hex String containing hex characters to convert
     * @param minByteLength For whatever reason if the returned byte array is a specific length, supply that length.  Array will fill 0 at the front
     * @return byte array converted from the supplied hex string
     */
    private byte[] convertHexToByteArray(String hex,Integer minByteLength) {
        ArrayList<Byte> bytes = new ArrayList<>();

        // If the string has an odd number of characters, assume first character is a 0
        if(hex.length()%2 == 1) {
            hex = "0" + hex;
        } // End of if length is odd

        for(int i = 0;i < hex.length()-1;i+=2) {
            String hex2 = hex.substring(i,i+2);
            int decimal = Integer.parseInt(hex2,16);
            bytes.add((byte)decimal);
        } // End of for(int i = 0;i < hex.length();i+=2)

        // Fill in 0's to make byte array
        if( minByteLength != null && minByteLength>bytes.size()) {
            // The bound is re-read after each insert. For example, with one byte and a minimum of
            // 3, two zeros are added, giving three bytes in total.
            for(int i = 0; i <= (minByteLength-bytes.size());i++) {
                bytes.add(0, (byte) 0x00);
            } // End of for(int i = 0;i<= (minByteLength-bytes.size());i++)
        } // End of if( minByteLength != null && minByteLength>bytes.size())


        Byte[] packedData = bytes.toArray(new Byte[bytes.size()]);

        return toPrimitive(packedData);
    } // End of convertHexToByteArray


    /**
     * Return the message in a prepared stuffed message
     * @param data Raw message bytes to stuff
     * @return Byte array containing data with the start and stop characters along with the checksum
     */
    private byte[] getDataPacket(byte[] data) {
        byte[] packet;
        ArrayList<Byte> bytePacket = new ArrayList<>();

        // An empty input gives an empty packet with no STX, checksum or ETX.
        if(data.length == 0) {
            packet = new byte[0];
        } else {
            for(int i = 0;i<data.length;i++) {
                stuffByte(bytePacket, data[i]);
            } // End of for(int i = 0;i<data.length;i++)

            // The checksum is calculated over the bytes after stuffing; getChecksum skips the DLE
            // escapes, so the result matches a checksum of the raw data.
            stuffByte(bytePacket, getChecksum(bytePacket));

            // Two STX bytes are placed in front, and then one ETX at the end. None of these is
            // stuffed.
            bytePacket.add(0, STX);
            bytePacket.add(0, STX);
            bytePacket.add(ETX);

            // Convert Byte[] to byte[]
            Byte[] packedData = bytePacket.toArray(new Byte[bytePacket.size()]);

            packet = toPrimitive(packedData);
        } // End of if(data.length == 0)

        return packet;
    } // End of getDataPacket


    /**
     * This method takes a byte and puts it into an array and checks to see if
     * it needs stuffed because it is a command byte or not
     * @param bytePacket Current Array of bytes to add any stuffed/un-stuffed bytes
     * @param dataByte Byte value to stuff
     */
    private void stuffByte(ArrayList<Byte> bytePacket,byte dataByte) {
        if(commands.contains(dataByte)) {
            bytePacket.add(DLE);
        } // End of if(commands.contains(dataByte))

        bytePacket.add(dataByte);
    } // End of stuffByte

    /**
     * This method will calculate the checksum for each packet.  The checksum
     * is the two's complement of the sum of all bytes, skipping escape bytes.
     * @param bytePacket Array of bytes that will be added to command message
     * @return byte value to append at the end of a  message
     */
    private byte getChecksum(ArrayList<Byte> bytePacket) {
        byte   total = 0;
        boolean escaped = false;

        // Step through bytes one by one, when escape command is found, set a flag
        // when the next byte is processed, know to reset escaped flag
        // in AIF checksum ignores the checksum as well as DLE bytes, but this happens to be
        // a set in our case (only control chars that have that flag set are also the control chars)
        // DON"T   reuse this elsewhere without care
        for(Byte data : bytePacket) {
            // Do not process escape bytes (DLE = 0x05)
            if(data == DLE) {
                // If already escaped, include byte for checksum
                if(escaped) {
                    total += data;
                    escaped = false;
                } else {
                    escaped = true;
                }
            } else {
                total += data;
                escaped = false;
            } // End of if(data == DLE)


        } // End of for(Byte data : bytePacket)


        // Two's complement of the 8-bit sum, so the data plus the checksum add up to 0 mod 256.
        // For example, the bytes 0x02 and 0x03 give 0xFB.
        total = (byte)(~total + 1);

        return total;
    } // End of getChecksum


    /**
     * Used from the supplied message from the cell to check to see if if the checksum is valid
     * @param data Message received from the cell
     * @return true if the checksum is valid, false otherwise
     */
    private boolean isCheckSumValid(byte[] data) {
        // Get all of the bytes from the message, except for the actual checksum
        ArrayList<Byte> bytes = new ArrayList<>();

        // For a 2-byte reply, only data[0] is summed and compared with data[1].
        for(int i = 0;i<data.length-1;i++) {
            bytes.add(data[i]);
        } // End of for(int i = 0;i<data.length;i++)

        byte checkSum = getChecksum(bytes);

        // Last byte is the actual checksum
        return (checkSum == data[data.length-1]);
    } // End of isCheckSumValid



    /**
     * This bootloader setup uses Byte[] so all of the methods used for casting
     * will not work, so here is a homemade method to do it.  Do not put in the
     * base class becasue you don't want to make this unavailable to the rest
     * of the message base classes with unknown primitives
     * @param array Boxed bytes to convert
     * @return Array of primitives
     */
    private byte[] toPrimitive(final Byte[] array) {
        final byte[] result;

        if (array == null) {
            result = null;
        } else if (array.length == 0) {
            result = new byte[0];
        } else {
            result = new byte[array.length];
            for (int i = 0; i < array.length; i++) {
                result[i] = array[i];
            } // End of for(int i = 0; i < array.length; i++)
        } // End of if(array == null)

        return result;
    } // End of toPrimitive


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isNext() {
        boolean next = true;

        // When isNext returns false, the caller stops asking for messages; this covers a file that
        // is not loaded or an error that has been set.
        if(programLines == null || programLines.size() == 0 || isError) {
            next = false;
        } else {
            if(eraseSent) {
                if (programSent) {
                    if (verifySent) {

                    } else {
                        // TODO Check bootloader for verify message

                    }
                } else {
                    // Program still needs to be done
                    if (readyForNextProgramMessage) {
                        // Once every row has been sent, the program stage is finished and the next
                        // message becomes verify.
                        if (rowIndex >= updateRows.size()) {
                            programSent = true;
                        } // End of if(rowIndex >= updateRows.size())
                    } else {
                        // Waits for the cell to acknowledge the previous erase or write before
                        // more data is sent.
                        next = false;
                    }
                } // End of if(programSent)
            } // End of if(eraseSent)
        }// End of if(programLines == null || programLines.size() == 0)

        return next;
    } // End of isNext



    /**
     * {@inheritDoc}
     */
    @Override
    public IMessage getNextMessage() throws FirmwareUpdateException {
        IMessage message;

        if(!eraseSent) {
            message = new BootloaderMessage(getEraseMessage());
            // Blocks program packets until the erase acknowledgement arrives.
            readyForNextProgramMessage = false;
        } else if(!programSent) {
            // The row already holds the command, the address and the data; getDataPacket adds
            // stuffing, checksum and framing.
            message = new BootloaderMessage(getDataPacket(getNextUpdateRow()));
            // Blocks the next program packet until this one is acknowledged.
            readyForNextProgramMessage = false;
        } else if(!verifySent) {
            message = new BootloaderMessage(getVerifyMessage());
        } else{
            message = new BootloaderMessage(getResetMessage());
        }

        return message;
    } // End of getNextMessage


    /**
     * Sends the supplied flash listeners the progress of the update
     */
    private void sendProgress() {
        logger.fine("Sending progress " + rowIndex + "/" + updateRows.size());

        // Progress is reported in 16-byte rows sent out of all rows.
        listener.updatingProgress(new UpdateProgress(UpdateStatus.Installing,(long) rowIndex,(long) updateRows.size(),null));
    } // End of sendProgress


    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        totalProgressCount = 0;
        currentProgressCount = 0;
        rowIndex = 0;
        eraseSent = false;
        programSent = false;
        verifySent = false;
        readyForNextProgramMessage = false;
        isError = false;
    } // End of reset

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalProgressCount() {
        return totalProgressCount;
    } // End of getTotalProgressCount

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCurrentProgressCount() {
        return currentProgressCount;
    } // End of getCurrentProgressCount


    /**
     * {@inheritDoc}
     */
    @Override
    public void setFile(File file) throws FirmwareUpdateException {
        // The listener is checked first because processMessage and sendProgress call it without a
        // null check.
        if(listener == null) {
            throw new FirmwareUpdateException("Cannot process file as listener is null");
        } // End of if(listener == null)

        // Empty, missing or null files are rejected, and all stage state is cleared before the
        // exception is thrown.
        if(file == null || !file.exists() || file.length() == 0) {
            reset();

            throw new FirmwareUpdateException("Firmware file is invalid");
        } // End of if(file == null || !file.exists() || file.length() == 0)

        String line = null;
        logger.fine("Loading firmware update into memory" + file.getAbsolutePath());

        try {
            // Read Intel HEX file line by line
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            LineData lineData = null;
            programLines = new ArrayList<>();

            int index = 0;
            while((line = bufferedReader.readLine()) != null) {
                lineData = new LineData(line);

                // Only data records have hexAddress set; extended address and end records are
                // parsed for their side effects and then dropped.
                if(lineData.hexAddress != null) {
                    programLines.add(lineData);
                }
                index++;
            } // End of while((line = bufferedReader.readLine()) != null)


            bufferedReader.close();
        } catch(IOException f) {
            reset();

            throw new FirmwareUpdateException("Error loading update into memory");
        } // End of try and catch


        logger.fine("File read, sorting by address");
        // Records are sorted by full address so that fillUpdateRows can group them into 256-byte
        // pages in order.
        Collections.sort(programLines,new LineComparator());
        logger.fine("Address sort complete");

        logger.fine("Creating update rows");
        fillUpdateRows(programLines);
        logger.fine("Update rows created");

        logger.fine("Update file loaded into memory. " + updateRows.size() + " rows to write to cell");

        String text = null;

        for(UpdateRow row : updateRows) {
            text = row.address + " ";
            text += Arrays.toString(row.getDataByteArray());
            logger.fine(text);
        } // End of for(UpdateRow row : updateRows)

    } // End of setFile #file


    /**
     * Take the update file and create update rows to match.  Update file is similar
     * to an "intel hex" file.  Data is packed into 256 byte blocks, and blocks that
     * contain nothing but 0xFF are left out.
     * @param data list of parsed update rows
     */
    private void fillUpdateRows(ArrayList<LineData> data) {
        //TODO Add functionality so a try/catch will mark as partial download
        int rowStartAddress, outAddress;
        int rowAddress;
        int rowIndex;
        int outLen;
        byte[] overFlowData = null;
        int overflowLength = 0;
        UpdateRow outLine = null;

        updateRows = new ArrayList<>();

        boolean emptyRow; // Set to true when only value that exists in row is 0xFF

        UpdateRow rowData = new UpdateRow(WRITE_BLOCK, true);
        // The first page starts at the first record's page. The mask keeps the page base, so
        // 0x1234 becomes 0x1200.
        rowStartAddress = Integer.parseInt(data.get(0).hexAddress, 16) & (0xffff00);
        emptyRow = true;

        for (int i = 0; i < data.size(); i++) {
            // A record whose start lies past the current page causes the page to be flushed and a
            // new one to be started.
            if ((Integer.parseInt(data.get(i).hexAddress, 16)) - rowStartAddress > 0xff) {
                // Either we got over 64k of written records, or we processed a page
                // already and added an overflow to what would be page 2.
                // Both cases are treated like records are the same.

                // Finish the output "line"
                outAddress = rowStartAddress;
                outLen = 0;

                // Pages marked empty are dropped entirely, so their addresses are never sent to
                // the cell.
                if (!emptyRow) {
                    // Anything in this line?
                    while (outLen < WRITE_BLOCK) {
                        if (outLen % 16 == 0) {
                            outLine = new UpdateRow( 16, false);
                            outLine.address = Integer.toHexString(outAddress);
                        } // End of if(outLen % 16 == 0)

                        outLine.data.add(rowData.getDataByte(outLen));
                        outLen++;
                        outAddress++;

                        if(outLen % 16 == 0 && (outLen != 0)) {
                            updateRows.add(outLine);
                        } // End of if(outLen % 16 == 0 && (outLen != 0) )
                    } // End of while (outLen < WRITE_BLOCK)

                    emptyRow = true;
                } // End of if(!emptyRow)

                rowStartAddress = Integer.parseInt(data.get(i).hexAddress, 16) & (0xffff00);
                rowData = new UpdateRow( WRITE_BLOCK, true);

                // Bytes that ran past the end of the previous record's page are copied to the
                // start of the new page; only every fourth byte is checked for non-0xFF.
                for (int n = 0; n < overflowLength; n++) {
                    rowData.data.set(n, overFlowData[n]);

                    // My altered checker for ffffffff rows
                    if(((n+1)%4) == 0) {
                        if ((overFlowData[n] & 255) != 0xff) {
                            emptyRow = false;
                        }
                    }
                }

                overflowLength = 0;
            } // End of if ((Integer.parseInt(data.get(i).hexAddress, 16)) - rowStartAddress > 0xff)

            rowAddress = Integer.parseInt(data.get(i).hexAddress,16);

            // Does the length extend beyond this buffer?
            if (((data.get(i).dataLength & 255) + (rowAddress)) - rowStartAddress > 0xff) {
                int lowAddress = Integer.parseInt(data.get(i).hexAddress.substring(4, 4 + 2), 16);

                overflowLength = (data.get(i).dataLength & 255) + lowAddress - 256;
                // adjust length to length found in row
                data.get(i).dataLength =  (byte)((data.get(i).dataLength & 255) - overflowLength);
                overFlowData = new byte[overflowLength];

                for (int n = 0; n < overflowLength; n++) {
                     overFlowData[n] = data.get(i).data[(data.get(i).dataLength & 255) + n];
                }

            } // End of if (((data.get(i).dataLength & 255) + (rowAddress)) - rowStartAddress) > 0xff)

            // Now write the data to the output buffer

            rowIndex = data.get(i).address[2] & 0xff;

            if(rowIndex == 256) {
                rowIndex = 0;
            }

            for (int n = 0; n < (data.get(i).dataLength & 255); n++) {
                rowData.data.set(rowIndex, data.get(i).data[n]);
                rowIndex++;

                // My altered checker for ffffffff rows
                if(((n+1)%4) == 0) {
                    continue;
                }

                if ((data.get(i).data[n] & 255) != 0xff) {
                    emptyRow = false;
                }
            } // End of for (int n = 0; n < (data.get(i).dataLength & 255); n++)
        } // End of for(int i = 0;i<data.size();i++)

        // Finish the output "line"
        outAddress = rowStartAddress;
        outLen = 0;

        // The last page is flushed here because the loop only flushes when a new page starts.
        if(!emptyRow) {
            // Anything in this line?
            while (outLen < WRITE_BLOCK) {
                if (outLen % 16 == 0) {

                    outLine = new UpdateRow(16, false);
                    outLine.address = Integer.toHexString(outAddress);
                } // End of if(outLen % 16 == 0)

                outLine.data.add(rowData.getDataByte(outLen));
                outLen++;
                outAddress++;

                if (outLen % 16 == 0 && (outLen != 0)) {

                    updateRows.add(outLine);
                } // End of if(outLen % 16 == 0 && (outLen != 0) )
            }// End of while (outLen < WRITE_BLOCK)

        } // End of if(!emptyRow)

        // Bytes of the last record that ran past its page make one more page of their own.
        if (overflowLength > 0) {
            rowData = new UpdateRow(WRITE_BLOCK, true);
            for (int n = 0; n < overflowLength; n++) {
                rowData.data.set(n, overFlowData[n]);
            }
            for (outLen = 0; outLen < WRITE_BLOCK; outLen++) {
                if (outLen % 16 == 0) {
                    outLine = new UpdateRow(16, false);
                    outLine.address = Integer.toHexString(rowStartAddress + WRITE_BLOCK + outLen);
                    updateRows.add(outLine);
                }
                outLine.data.add(rowData.getDataByte(outLen));
            }
        } // End of if (overflowLength > 0)

    } // End of fillUpdateRows



    /**
     * A row of update data with its start address.  Rows are built as
     * blocks of 256 bytes and written out in rows of 16 bytes.
     */
    private class UpdateRow {
        String address;
        ArrayList<Byte> data = new ArrayList<>();

        public UpdateRow(int dataSize,boolean initialize) {
            address = null;

            for(int i = 0;i<dataSize;i++) {
                if(initialize) {
                    // Adjustment for non initialized rom
                    // -- We check the last (4th) byte of each long word, write 0 to that byte and 0xff to each other byte
                    if(((i+1)%4) == 0) {
                        data.add((byte)0x00);
                    } else {
                        data.add((byte)0xff);
                    }
                }
            } // End of for(int i = 0;i<dataSize;i++)

        } // End of UpdateRow

        public byte getDataByte(int index) {
            return data.get(index);
        } // End of getDataByte

        public byte[] getDataByteArray() {
            Byte[] packedData = data.toArray(new Byte[data.size()]);

            return toPrimitive(packedData);
        } // End of getDataByteArray


        public int getDataLength() {
            return data.size();
        } // End of getDataLength

    } // End of class


    /**
     * Comparison method to sort line data classes in comparison to address numbers
     */
    private class LineComparator implements Comparator<LineData> {

        @Override
        public int compare(LineData lhs, LineData rhs) {
            // Addresses are six hex digits, so they fit easily in an int and compare numerically.
            int lhsInt = Integer.parseInt(lhs.hexAddress, 16);
            int rhsInt = Integer.parseInt(rhs.hexAddress, 16);

            if (lhsInt > rhsInt) return 1;
            if (lhsInt < rhsInt) return -1;
            return 0;
        } // End of compare #lhs, rhs
    } // End of class


    /**
     * This class contains the information of the parsed line
     */
    private class LineData {
        byte dataLength;
        String hexAddress;
        byte[] address;
        byte[] data;


        /**
         * Take a raw line from the "hex" file and add it to the data bank
         * @param line Raw line that is in the same format as an "intel hex" file
         */
        public LineData(String line) {
            String lineAddress;
            int lineCode;

            // Process line  - example result
            /*  :  02   0000   04    0000   FA

                length  msb lsb id  data    checksum
             */
            dataLength = (byte) Integer.parseInt(line.substring(1, 3), 16);

            // Extract the supplied address from the string
            lineAddress = line.substring(3, 3 + 4);

            // Get code
            lineCode = Integer.parseInt(line.substring(7, 7 + 2), 16);

            switch (lineCode) {
                case 0: // DATA LINE
                    // Parse the next occurrence as data
                    data = convertHexToByteArray(line.substring(9, 9 + (dataLength * 2)), null);

                    // The full address joins the extended high part with the 16-bit record address
                    // and is padded to six hex digits so that it fits into three address bytes.
                    hexAddress = Integer.toHexString((addressHigh * 0x10000) + (Integer.parseInt(lineAddress, 16) & 0xffff));

                    while (hexAddress.length() < 6) {
                        hexAddress = "0" + hexAddress;
                    } // End of while (hexAddress.length() < 6)

                    address = convertHexToByteArray(hexAddress,3);
                    break;
                case 4: // EXTENDED LINEAR ADDRESS
                    // The data field of the extended address record becomes the upper address bits
                    // for the records that follow.
                    addressHigh = Integer.parseInt(line.substring(9, 9 + (dataLength * 2)), 16);
                    break;
                case 1:
                    logger.info("End of update file detected");
                    break;
                default:
                    logger.severe("Unknown lineCode");
                    break;
            } // End of switch(lineCode)
        } // End of LineData #line

    } // End of LineData class

} // End of BluetoothBootloaderMessage class
