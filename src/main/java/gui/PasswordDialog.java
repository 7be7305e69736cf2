/*
 * Blocks until the user enters a password whose MD5 hash equals the given one, and ends the
 * program if the dialog is cancelled or closed.
 */
package gui;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import util.MD5Hash;

public class PasswordDialog {
    public static void requirePassword(String md5_hash_of_password) {
        JLabel label = new JLabel("Please enter the password to continue:");

        for(;;) {
            // A fresh field each round makes the prompt start empty; the label is reused, so the
            // retry message replaces the original.
            JPasswordField jpf = new JPasswordField();

            int result = JOptionPane.showConfirmDialog(null,
                    new Object[]{label, jpf},
                    "Password:",
                    JOptionPane.OK_CANCEL_OPTION);
            if(result != JOptionPane.OK_OPTION)
                System.exit(0);

            String password = new String(jpf.getPassword());

            if(md5_hash_of_password.equals(MD5Hash.getMD5(password)))
                return;

            label.setText("Password Incorrect.  Please enter the password to continue:");
        }
    }	
}
